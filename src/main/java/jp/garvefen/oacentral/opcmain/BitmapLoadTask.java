/*
 * Loads a thumbnail bitmap for one ContentItem off the main thread and hands it to a listener on
 * the UI thread. doInBackground picks a local file name and URL by source mode and decodes the
 * local file first. Only when download is enabled and that decode fails does it fetch the URL into
 * the same file through downloadToFile and copyStreamToFile, then decode again. The setters should
 * be called before execute, since the background step and onPostExecute read the fields they set.
 */
package jp.garvefen.oacentral.opcmain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BitmapLoadTask extends AsyncTask<ContentItem, Void, Bitmap> {

    /**
     * Receives a null bitmap when neither the local file nor the download gave a decodable image,
     * along with the view and item set on the task.
     */
    static public interface BitmapLoadListener {
        public void onLoadComplete(ImageView view, Bitmap bitmap, ContentItem content);
    }

    /**
     * Connect and read timeout in milliseconds, 3000 ms = 3 s.
     */
    private int timeoutMillis = 3000;
    /**
     * Off by default, so a task reads only local files unless this is enabled.
     */
    private Boolean downloadEnabled = false;
    BitmapLoadListener listener = null;
    ContentItem request;
    int sourceMode = 1;
    ImageView imageView = null ;

    public void setListener(BitmapLoadListener listener) { this.listener = listener; }

    public void setDownloadEnabled(Boolean downloadEnabled) { this.downloadEnabled = downloadEnabled; }

    public void setSourceMode( int sourceMode ) { this.sourceMode = sourceMode; }

    public void setImageView(ImageView view) {    this.imageView = view;     }

    @Override
    protected Bitmap doInBackground(ContentItem... request) {
        // Only the first item is used; any further items passed to execute are ignored.
        this.request = request[0];
        Bitmap bitmap = null;

        String thumbFname;
        String thumbUrl;

        // mode 2 reads the secondary thumbnail source, any other mode the primary one
        if (sourceMode == 2) {
            thumbFname = this.request.getIconFileName();
            thumbUrl = this.request.getSecondaryThumbnailUrl();
        } else {
            thumbFname = this.request.getFileName();
            thumbUrl = this.request.getThumbnailUrl();
        }

        // A null or empty name skips the local read; decodeFile returns null for a missing or
        // undecodable file, which leads to the download step.
        if ( (thumbFname != null) && !thumbFname.isEmpty()) {
            bitmap = BitmapFactory.decodeFile(thumbFname);
        }

        if (downloadEnabled && (bitmap == null)) {
            File file = this.downloadToFile(thumbUrl, thumbFname);
            if ((file != null) && file.exists()) {
                // Decodes from the path rather than the returned File, since both name the same
                // file.
                bitmap = BitmapFactory.decodeFile(thumbFname);
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (listener != null) {
            // Runs on the UI thread; with no listener set, the bitmap is dropped.
            listener.onLoadComplete(imageView, result, request);
        }
    }

    protected Boolean copyStreamToFile(InputStream instream, File file) throws IOException {
        Boolean result = false;
        byte[] buff = new byte[1024];
        int len = -1;
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file);
            // read returns -1 at end of stream.
            while ((len = instream.read(buff)) >= 0) {
                fileOutputStream.write(buff, 0, len);
            }
            // Closing here lets a failing close skip setting result, so it counts as a failure;
            // the second close in finally is then a no-op.
            fileOutputStream.close();
            result = true;
        }
        finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A failed copy removes the partial file, so a later load does not find a truncated
            // thumbnail.
            if (!result) {
                file.delete();
            }
        }
        return result;
    }

    protected File downloadToFile(String url, String fname) {
        File file = null;
        HttpClient client = new DefaultHttpClient();
        try {
            HttpParams httpParams = client.getParams();
            // Connection and socket read timeouts both use timeoutMillis, 3000 ms each by default.
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);

            HttpGet get = new HttpGet(url);
            HttpResponse resp = client.execute(get);
            // Any status other than 200 leaves file null.
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                File target = new File(fname);
                Boolean result = copyStreamToFile(resp.getEntity().getContent(), target);
                get.abort();
                if(result) file = target;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e ){
            e.printStackTrace();
        } finally {
            // Runs in finally so the client's connections are released both on success and after
            // any caught exception.
            client.getConnectionManager().shutdown();
        }
        return file;
    }
}
