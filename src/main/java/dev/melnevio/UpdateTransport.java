/*
 * Issues HTTPS GETs, streams each response body into the caller's OutputStream under size and time
 * limits, and returns the body's lowercase hex SHA-256. Opener lets the connection factory be
 * replaced; the no-argument constructor casts URL.openConnection() to HttpsURLConnection. Callers
 * use it for the release feed (1 MiB cap) and for APK downloads.
 */
package dev.melnevio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

final class UpdateTransport {
    interface Opener { HttpsURLConnection open(URL url) throws Exception; }
    private final Opener opener;
    UpdateTransport(){this(url -> (HttpsURLConnection)url.openConnection());}
    UpdateTransport(Opener opener){this.opener=opener;}
    // Follows redirects manually so every hop is checked against the allowed hosts; returns the SHA-256 of the body
    String copy(String url,OutputStream out,long maxBytes)throws Exception{
        // The 120-second deadline (120,000,000,000 ns from the monotonic nanoTime) covers the
        // whole call, including redirects.
        URL u=UpdateRules.url(url); long deadline=System.nanoTime()+120_000_000_000L;
        // Six requests at most, so five redirects can be followed and a sixth throws; each
        // Location is resolved against the current URL and checked again. Identity encoding keeps
        // the hashed bytes equal to the stored file. An unknown Content-Length (-1) passes the
        // early check, and the running total enforces the cap instead. Each chunk also checks the
        // deadline and the thread's interrupt flag, and every hop's connection is closed in
        // finally.
        for(int hop=0;hop<6;hop++){HttpsURLConnection c=opener.open(u); c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(15000); c.setUseCaches(false); c.setRequestProperty("Accept",u.getHost().equals("api.github.com")?"application/vnd.github+json":"application/octet-stream"); c.setRequestProperty("Accept-Encoding","identity"); try{int code=c.getResponseCode(); if(code==301||code==302||code==303||code==307||code==308){String l=c.getHeaderField("Location"); if(l==null) throw new IOException("更新重定向缺少目标"); u=UpdateRules.url(new URL(u,l).toString()); continue;} if(code!=200) throw new IOException("更新服务器 HTTP "+code); if(c.getContentLengthLong()>maxBytes) throw new IOException("更新文件过大"); MessageDigest sha=MessageDigest.getInstance("SHA-256"); try(InputStream in=c.getInputStream()){byte[] b=new byte[32768]; int n; long total=0; while((n=in.read(b))!=-1){total+=n; if(total>maxBytes||System.nanoTime()>deadline||Thread.currentThread().isInterrupted()) throw new IOException("更新下载超过大小或时间限制"); out.write(b,0,n); sha.update(b,0,n);} } StringBuilder r=new StringBuilder(); for(byte b:sha.digest()) r.append(String.format(Locale.ROOT,"%02x",b&255)); return r.toString();
        }finally{c.disconnect();}} throw new IOException("更新重定向次数过多");
    }
}
