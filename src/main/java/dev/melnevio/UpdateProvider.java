/*
 * Serves the verified update APK to the system installer through one read-only content URI and
 * refuses all other access. Each read first checks the URI shape and that the saved state is
 * "ready", so the file is unreachable while a download runs or after one fails. Insert, update and
 * delete always throw.
 */
package dev.melnevio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    // Only the exact "/apk" path is served, and only once the update is verified
    private void path(Uri uri) throws FileNotFoundException { if(!"/apk".equals(uri.getPath())||uri.getQuery()!=null||uri.getFragment()!=null||!UpdateManager.prefs(getContext()).getString("state","").equals("ready")) throw new FileNotFoundException(); }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    /**
     * Only mode "r" is accepted, and the descriptor is opened read-only on UpdateManager.apk().
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { path(uri); if(!"r".equals(mode)) throw new FileNotFoundException(); return ParcelFileDescriptor.open(UpdateManager.apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY); }
    /**
     * A rejected URI returns null instead of throwing; otherwise there is one row with a fixed
     * display name and the file's current length in bytes.
     */
    @Override public Cursor query(Uri uri,String[] p,String s,String[] a,String o){try{path(uri);}catch(Exception e){return null;}MatrixCursor c=new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE});c.addRow(new Object[]{"pi-console-update.apk",UpdateManager.apk(getContext()).length()});return c;}
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
}
