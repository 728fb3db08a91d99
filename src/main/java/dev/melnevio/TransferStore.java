/*
 * Persists each Job as a properties file named by its UUID id in one directory, with a .part
 * sibling used as the download staging file. Every read and write holds one static lock shared by
 * all instances; save writes a .new file, syncs it and atomically moves it over the old one. list
 * loads jobs oldest-modified first and skips unreadable records, and recover marks interrupted
 * jobs paused.
 */
package dev.melnevio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

final class TransferStore {
 /**
  * Static, so stores built on different File objects for the same directory still serialize.
  */
 private static final Object LOCK=new Object(); private final File directory;
 TransferStore(File directory)throws IOException{this.directory=directory;if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("无法创建本机传输队列");}
 /**
  * Only lowercase canonical UUIDs pass, so file names hold just hex digits and hyphens plus the
  * suffix.
  */
 private File file(String id,String suffix){if(id==null||!id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))throw new IllegalArgumentException("无效传输任务");return new File(directory,id+suffix);}
 File stage(TransferEngine.Job job){return file(job.id,".part");}
 /**
  * A missing kind or size fails in the Job constructor or parseLong; grantUri defaults to uri,
  * status to paused, and an offset outside 0..size is rejected.
  */
 TransferEngine.Job get(String id)throws Exception{synchronized(LOCK){Properties p=new Properties();try(InputStream in=new FileInputStream(file(id,".properties"))){p.load(in);}TransferEngine.Job job=new TransferEngine.Job(id,p.getProperty("kind"),Long.parseLong(p.getProperty("size")));job.profile=p.getProperty("profile","");job.server=p.getProperty("server","");job.root=p.getProperty("root","default");job.uri=p.getProperty("uri","");job.grantUri=p.getProperty("grantUri",job.uri);job.name=p.getProperty("name","");job.directory=p.getProperty("directory","");job.path=p.getProperty("path","");job.ticket=p.getProperty("ticket","");job.uploadId=p.getProperty("uploadId","");job.sha256=p.getProperty("sha256","");job.actionId=p.getProperty("actionId","");job.startRequest=p.getProperty("startRequest",job.startRequest);job.finishRequest=p.getProperty("finishRequest",job.finishRequest);job.status=p.getProperty("status","paused");job.message=p.getProperty("message","");job.offset=Long.parseLong(p.getProperty("offset","0"));if(job.offset<0||job.offset>job.size)throw new IOException("传输记录位置无效");return job;}}
 /**
  * The 32-job limit applies only when creating a record, and list counts readable records only.
  */
 void save(TransferEngine.Job job)throws Exception{synchronized(LOCK){File previous=file(job.id,".properties");if(!previous.exists()&&list().size()>=32)throw new IOException("本机最多保留 32 个传输任务，请先清理已结束的任务");Properties p=new Properties();for(String[] e:new String[][]{{"kind",job.kind},{"size",Long.toString(job.size)},{"profile",job.profile},{"server",job.server},{"root",job.root},{"uri",job.uri},{"grantUri",job.grantUri},{"name",job.name},{"directory",job.directory},{"path",job.path},{"ticket",job.ticket},{"uploadId",job.uploadId},{"sha256",job.sha256},{"actionId",job.actionId},{"startRequest",job.startRequest},{"finishRequest",job.finishRequest},{"status",job.status},{"message",job.message},{"offset",Long.toString(job.offset)}})p.setProperty(e[0],e[1]);File next=file(job.id,".new");try(FileOutputStream out=new FileOutputStream(next)){p.store(out,"Pi Console transfer schema 1; no credentials");out.getFD().sync();}Files.move(next.toPath(),previous.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}}
 /**
  * The name filter is looser than file(); an entry whose id or contents fail in get is dropped
  * silently.
  */
 List<TransferEngine.Job> list()throws Exception{synchronized(LOCK){List<TransferEngine.Job> out=new ArrayList<>();File[] files=directory.listFiles((dir,name)->name.matches("[0-9a-f-]{36}\\.properties"));if(files!=null){Arrays.sort(files,Comparator.comparingLong(File::lastModified));for(File f:files)try{out.add(get(f.getName().substring(0,36)));}catch(Exception ignored){}}return out;}}
 List<TransferEngine.Job> list(String profile,String server)throws Exception{List<TransferEngine.Job> out=new ArrayList<>();for(TransferEngine.Job job:list())if(job.profile.equals(profile)&&job.server.equals(server))out.add(job);return out;}
 /**
  * Any job for the profile blocks, whatever its status.
  */
 void requireProfileEmpty(String profile)throws Exception{synchronized(LOCK){for(TransferEngine.Job job:list())if(job.profile.equals(profile))throw new IOException("请先切换到此服务器，在文件管理中取消未完成任务并移除传输记录，再删除服务器配置");}}
 /**
  * Statuses such as queued, running, verifying or saving become paused; each save relocks
  * separately and updates lastModified, moving those jobs to the end of list order.
  */
 void recover()throws Exception{for(TransferEngine.Job job:list())if(!Arrays.asList("completed","cancelled","paused","failed").contains(job.status)){job.status="paused";job.message="应用已重新启动，请确认后继续";save(job);}}
 /**
  * Each deletion tolerates a missing file, so removing a partly written job still succeeds.
  */
 void remove(TransferEngine.Job job)throws IOException{synchronized(LOCK){Files.deleteIfExists(file(job.id,".part").toPath());Files.deleteIfExists(file(job.id,".properties").toPath());Files.deleteIfExists(file(job.id,".new").toPath());}}
}
