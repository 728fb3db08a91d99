/*
 * Stand-in for the phone's documents provider (authority com.android.externalstorage.documents),
 * which the host here (Android under Robolectric) lacks: each document id is the absolute path of
 * a real file on this machine, so the app's queries, reads, writes and deleteDocument act on it.
 */
package stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

public final class Documents extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    @Override public boolean onCreate() { return true; }

    @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[]{"root_id"}); }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
        throw new UnsupportedOperationException();
    }

    @Override public Cursor queryDocument(String id, String[] projection) {
        File file = new File(id);
        String[] columns = projection != null ? projection : new String[]{Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE};
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            row[index] = columns[index].equals(Document.COLUMN_DISPLAY_NAME) ? file.getName()
                    : columns[index].equals(Document.COLUMN_SIZE) ? (Object) file.length() : null;
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public void deleteDocument(String id) throws FileNotFoundException {
        if (!new File(id).delete()) throw new FileNotFoundException(id);
    }
}
