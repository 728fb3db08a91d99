/*
 * Runs one resumable upload or download of a Job between a Remote server and a Host device, saving
 * the Job through Host after each step so a later run can resume from the stored offset, ids and
 * digest. run checks the job, marks it running, dispatches on kind, checks again and marks it
 * completed. Upload starts or resumes a server upload, re-reads the source from byte zero to hash
 * all of it while sending only bytes at or past the server offset, then calls finish and polls the
 * resulting action. Download confirms size and ticket, writes validated chunks into a staged file,
 * syncs it, then hands it to Host.publish.
 */
package dev.melnevio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

final class TransferEngine {
 /**
  * CHUNK is 131072 bytes and caps both upload reads and download chunk length; MAX_BYTES is
  * 8589934592.
  */
 static final int CHUNK = 128 * 1024; static final long MAX_BYTES = 8L * 1024 * 1024 * 1024;
 static final class Upload { final String id; final long offset,size; Upload(String id,long offset,long size){this.id=id;this.offset=offset;this.size=size;} }
 static final class Action { final String state,message; Action(String state,String message){this.state=state;this.message=message;} }
 /**
  * Caught only around Remote.finish, where it triggers a delayed retry.
  */
 static final class RateLimited extends IOException { RateLimited(){super("服务器操作限流，请稍后继续核实原任务");} }
 static final class Stat { final long size; final String ticket; Stat(long size,String ticket){this.size=size;this.ticket=ticket;} }
 static final class Chunk { final long offset,size; final byte[] data; final boolean eof; Chunk(long offset,long size,byte[] data,boolean eof){this.offset=offset;this.size=size;this.data=data;this.eof=eof;} }
 static final class Job {
  final String id,kind; final long size; String profile="",server="",root="default",uri="",grantUri="",name="",directory="",path="",ticket="",uploadId="",sha256="",actionId="";
  /**
   * Random for a new Job; TransferStore.get replaces both with the stored values, so a resumed job
   * reuses the same request ids.
   */
  String startRequest=UUID.randomUUID().toString(),finishRequest=UUID.randomUUID().toString();
  /**
   * Volatile so a thread other than the one running the transfer sees the latest progress.
   */
  volatile String status="queued",message="等待传输"; volatile long offset=0;
  /**
   * Zero size is accepted; negative sizes, sizes above MAX_BYTES and any kind other than upload or
   * download are rejected.
   */
  Job(String id,String kind,long size){if(size<0||size>MAX_BYTES||!Arrays.asList("upload","download").contains(kind))throw new IllegalArgumentException("单文件最多 8 GiB，大小必须明确");this.id=id;this.kind=kind;this.size=size;}
 }
 interface Remote { Stat stat(Job job)throws Exception; Chunk read(Job job,long offset)throws Exception; Upload start(Job job)throws Exception; Upload status(Job job)throws Exception; long append(Job job,long offset,byte[] data,int len)throws Exception; String finish(Job job)throws Exception; Action action(Job job)throws Exception; }
 interface Host { void check(Job job)throws Exception; void save(Job job)throws Exception; InputStream source(Job job)throws Exception; File stage(Job job)throws Exception; void publish(Job job,File staged)throws Exception; }
 /**
  * Status becomes completed only if the transfer and the trailing check both return without
  * throwing.
  */
 static void run(Job job,Remote remote,Host host)throws Exception{host.check(job);job.status="running";host.save(job);if("upload".equals(job.kind))upload(job,remote,host);else download(job,remote,host);host.check(job);job.status="completed";job.message="传输完成";host.save(job);}

 static String digest(byte[] value)throws Exception{return hex(MessageDigest.getInstance("SHA-256").digest(value));}
 /**
  * b&255 maps a signed byte to 0..255, so -1 prints as ff rather than ffffffff.
  */
 private static String hex(byte[] value){StringBuilder out=new StringBuilder();for(byte b:value)out.append(String.format(Locale.ROOT,"%02x",b&255));return out.toString();}
 private static void upload(Job job,Remote remote,Host host)throws Exception{
  // A non-empty sha256 means the whole source was already hashed and sent, so a resumed job skips
  // straight to finishing. While done is below the server offset, reads stop at that offset and
  // bytes are only hashed: with offset 200000, reads of 131072 and 68928 are hashed, then appends
  // begin. A read of 0 means the source ended early; a byte after size means it grew.
  if(job.sha256.isEmpty()){host.check(job);Upload u=job.uploadId.isEmpty()?remote.start(job):remote.status(job);if(u.id==null||u.id.isEmpty()||u.size!=job.size||u.offset<0||u.offset>job.size)throw new IOException("服务器上传位置不匹配");job.uploadId=u.id;job.offset=u.offset;host.save(job);MessageDigest hash=MessageDigest.getInstance("SHA-256");byte[] buffer=new byte[CHUNK];try(InputStream in=host.source(job)){if(in==null)throw new IOException("无法读取所选文件，请重新授权");for(long done=0;done<job.size;){host.check(job);int len=(int)Math.min(CHUNK,(done<job.offset?job.offset:job.size)-done);int read=read(in,buffer,len);if(read==0)throw new IOException("手机文件大小已变化，未发布");hash.update(buffer,0,read);if(done>=job.offset){long next=remote.append(job,job.offset,buffer,read);if(next!=job.offset+read)throw new IOException("服务器上传没有按预期推进");job.offset=next;host.save(job);}done+=read;}if(in.read()!=-1)throw new IOException("手机文件大小已变化，未发布");}
   // Saving the digest lets a retry after a failed finish skip re-reading the source.
   job.sha256=hex(hash.digest());host.save(job);}
  host.check(job);job.status="verifying";job.message="正在核实服务器发布结果";host.save(job);
  // finish is called at most four times on RateLimited (attempts 0 to 3), waiting 21 × 100 ms
  // between them with a check every 100 ms; a saved actionId skips finish entirely on resume.
  if(job.actionId.isEmpty())for(int attempt=0;;attempt++){host.check(job);try{job.actionId=remote.finish(job);host.save(job);break;}catch(RateLimited limited){if(attempt==3)throw limited;job.message="服务器忙，稍后核实同一上传请求";host.save(job);for(int i=0;i<21;i++){host.check(job);Thread.sleep(100);}}}
  // Polls at most 60 times at 500 ms, about 30 s; queued and running keep waiting, success
  // returns, and any other state fails with the server message or a default.
  for(int i=0;i<60;i++){host.check(job);Action result=remote.action(job);if("success".equals(result.state))return;if(!"queued".equals(result.state)&&!"running".equals(result.state))throw new IOException(result.message.isEmpty()?"上传发布未成功，请核实原任务":result.message);Thread.sleep(500);}
  // actionId stays saved, so running the job again polls the same action instead of finishing
  // twice.
  throw new IOException("发布结果尚未确认，继续任务会核实原操作");
 }
 /**
  * Fills up to len bytes, stopping short only at end of stream, so 0 is returned only when the
  * stream was already exhausted; a zero-length read is an error rather than an endless loop.
  */
 private static int read(InputStream in,byte[] buffer,int len)throws IOException{int total=0;while(total<len){int read=in.read(buffer,total,len-total);if(read<0)break;if(read==0)throw new IOException("读取文件没有进展");total+=read;}return total;}
 private static void download(Job job,Remote remote,Host host)throws Exception{
  host.check(job);Stat stat=remote.stat(job);if(stat.size!=job.size||stat.ticket==null||stat.ticket.isEmpty())throw new IOException("服务器文件大小已变化，请重新打开详情");File staged=host.stage(job);try(RandomAccessFile out=new RandomAccessFile(staged,"rw")){
   // Restarts from zero when the server ticket changed, the offset is out of range, or the staged
   // file is shorter than the recorded offset.
   if(!job.ticket.equals(stat.ticket)||job.offset<0||job.offset>job.size||out.length()<job.offset){job.offset=0;out.setLength(0);}
   // Truncating to offset drops bytes written after the last save. The loop below accepts a chunk
   // only if it is non-empty, at most CHUNK, starts at job.offset, reports the same total size,
   // stays within size, and sets eof exactly when it reaches the end.
   job.ticket=stat.ticket;out.setLength(job.offset);host.save(job);
   while(job.offset<job.size){host.check(job);Chunk chunk=remote.read(job,job.offset);if(chunk.data==null||chunk.data.length==0||chunk.data.length>CHUNK||chunk.offset!=job.offset||chunk.size!=job.size||job.offset+chunk.data.length>job.size||chunk.eof!=(job.offset+chunk.data.length==job.size))throw new IOException("下载数据位置或大小不匹配");out.seek(job.offset);out.write(chunk.data);out.getFD().sync();job.offset+=chunk.data.length;host.save(job);}out.getFD().sync();
  }host.check(job);job.status="saving";job.message="正在保存到手机所选位置";host.save(job);host.publish(job,staged);
 }
}
