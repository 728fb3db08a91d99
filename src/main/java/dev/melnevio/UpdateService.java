/*
 * Foreground service that runs one download-and-verify job on a worker thread and reports results
 * only through the saved "state" and "message" keys. The static running flag, shared with
 * UpdateManager, is set by compareAndSet when a job starts and cleared in the worker's finally. On
 * success the file is renamed to the verified path and the candidate saved as "verified"; any
 * failure records "failed" with its message.
 */
package dev.melnevio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class UpdateService extends Service {
    /**
     * Lives only in memory, so it is false after the process restarts; that is why
     * UpdateManager.state() reports a leftover "downloading" as interrupted.
     */
    static final AtomicBoolean running = new AtomicBoolean(false);
    private Thread worker;
    /**
     * commit() writes synchronously, so UpdateManager.state() and UpdateProvider see the new value
     * as soon as this returns.
     */
    private void state(String s, String m){UpdateManager.prefs(this).edit().putString("state", s).putString("message", m).commit();}
    @Override public IBinder onBind(Intent i){return null;}
    @Override public int onStartCommand(Intent i, int f, int id) {
        NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); nm.createNotificationChannel(new NotificationChannel("updates","应用更新下载",NotificationManager.IMPORTANCE_LOW));
        Notification n=new Notification.Builder(this,"updates").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("正在下载 Pi Console 更新").setContentText("下载后验证 SHA256、包名与签名；安装需要你确认").setOngoing(true).build();
        // startForeground runs before the running check, so a service started with
        // startForegroundService goes to the foreground even when it declines the job; from Q
        // onward it declares the data-sync type.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) startForeground(4500,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC); else startForeground(4500,n);
        // A null intent gives an empty string, which the worker's JSON parse rejects, ending in
        // "failed". In the worker, the download cap is the smaller of MAX_APK and the advertised
        // size; the transport's hash is compared first, then validate() hashes the file again and
        // checks package and signers. The finally block deletes the partial file (nothing is left
        // there after a successful rename), clears running and stops the service.
        if(!running.compareAndSet(false,true)) return START_NOT_STICKY; String s=i==null?"":i.getStringExtra("candidate"); state("downloading","正在下载并校验官方更新");
        // Download to a partial file, verify it, then move it to the verified location
        worker=new Thread(()->{File p=new File(getFilesDir(),"update.partial.apk"); try{JSONObject c=new JSONObject(s); String h; try(OutputStream out=new FileOutputStream(p)){h=new UpdateTransport().copy(c.getString("url"),out,Math.min(UpdateRules.MAX_APK,c.getLong("bytes")));} if(!h.equals(c.getString("sha256"))) throw new IOException("更新 SHA256 校验失败"); UpdateManager.validate(this,p,c); if(!p.renameTo(UpdateManager.apk(this))) throw new IOException("无法保存已验证的更新"); if(!UpdateManager.prefs(this).edit().putString("verified",c.toString()).commit()) throw new IOException("无法保存验证信息"); state("ready","校验通过，可打开 Android 安装确认界面");}catch(Exception e){state("failed",e.getMessage()==null?"更新失败":e.getMessage());}finally{p.delete(); running.set(false); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();}},"pi-console-update"); worker.start(); return START_NOT_STICKY;
    }
    /**
     * Interrupting the worker makes the transport's read loop throw on its next chunk.
     */
    @Override public void onTimeout(int id,int type){if(worker!=null) worker.interrupt(); state("interrupted","后台下载已超时，请重试"); stopSelf();}
    /**
     * Interrupts an active download so it stops once the service is torn down.
     */
    @Override public void onDestroy(){if(worker!=null) worker.interrupt(); super.onDestroy();}
}
