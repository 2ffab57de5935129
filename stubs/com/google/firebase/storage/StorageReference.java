// Stand-in for Firebase Storage (com.google.firebase:firebase-storage): one object path, kept as
// a file. Uploads are written at once; their tasks are already complete.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    /** The object at a relative path, which may hold slashes. */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty() && !segment.equals(".") && !segment.equals("..")) {
                joined.append(joined.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(root, joined.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        return upload(out -> out.write(bytes));
    }

    public UploadTask putStream(InputStream stream) {
        return upload(out -> {
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            stream.close();
        });
    }

    /** The metadata is not kept. */
    public UploadTask putStream(InputStream stream, StorageMetadata metadata) {
        return putStream(stream);
    }

    /** The file: Uri of the stored object; fails if nothing was uploaded here. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = file();
        if (file.isFile()) {
            source.setResult(Uri.fromFile(file));
        } else {
            // Fails with FileNotFoundException here, whereas Firebase fails with a
            // StorageException whose code is ERROR_OBJECT_NOT_FOUND.
            source.setException(notFound());
        }
        return source.getTask();
    }

    public Task<StorageMetadata> getMetadata() {
        TaskCompletionSource<StorageMetadata> source = new TaskCompletionSource<>();
        if (file().isFile()) {
            // The metadata here is blank, whereas Firebase's carries the object's name, size,
            // content type and times.
            source.setResult(new StorageMetadata.Builder().build());
        } else {
            source.setException(notFound());
        }
        return source.getTask();
    }

    private interface Writer {
        void write(OutputStream out) throws IOException;
    }

    private UploadTask upload(Writer writer) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File file = file();
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot make " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                writer.write(out);
            }
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            // Upload failures surface as this IOException here, not as the StorageException that
            // Firebase gives.
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    private File file() {
        return new File(root, path);
    }

    private Exception notFound() {
        return new FileNotFoundException("No object stored at " + path);
    }
}
