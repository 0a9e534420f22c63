/*
 * Loads one category of an app list from a JSON document and delivers the parsed ItemList to a
 * Callback on the UI thread. The JSON comes either from a cached file or from an HTTP POST
 * response. setCacheDir must be called before execute, because readCache, writeCache and the item
 * file names all use the paths it builds. doInBackground reads the cache, optionally fetches from
 * the network, picks which text to parse, runs it through parseCategory and parseApps, and
 * rewrites the cache when the text changed. The changed flag set there is read afterwards by
 * onPostExecute to decide whether the listener hears about the result.
 */
package jp.garvefen.oacentral.opcmain;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListLoader extends AsyncTask<String, Void, ItemList>
{
	/**
	 * Used for both the connection timeout and the socket read timeout in fetchFromNetwork.
	 */
	private int timeoutMillis = 5000;
    /**
     * Set from the first execute argument; compared against each "categoryname", and when it is
     * "all" the request sends category 1.
     */
    private String category = null;
    /**
     * True when the parsed text came from the network because there was no cache or the cached
     * text differed; it drives both the cache rewrite and the notification.
     */
    private Boolean changed = false;
    /**
     * Forces onPostExecute to notify even when the data did not change.
     */
    private Boolean notify = false;
    private String cacheDir = null;
    private String cacheFile = null;
    private String appListDir = null;
    /**
     * When false, doInBackground works from the cache alone and fetchFromNetwork is never called.
     */
    private Boolean useNetwork = false;
    /**
     * Receives the HTTP status (or -1 after an exception) on the background thread, and the parsed
     * list on the UI thread.
     */
    Callback listener = null;

    /**
     * Derives the directory and cache file path from the given root; for "/data/c" the cache file
     * becomes "/data/c/AppList/cache.json".
     */
    public void setCacheDir(String dir)
    {
        cacheDir = dir;
        appListDir = cacheDir + "/AppList/";
        cacheFile = appListDir + "cache.json";
    }
    
    /**
     * Targets the AppList directory path itself, not cache.json; doInBackground calls it just
     * before writeCache.
     */
    protected void deleteCache()
    {
        File file = new File(appListDir);
        
        if(file.exists()) file.delete();
    }
    
    /**
     * Creates the AppList directory if needed and overwrites cache.json with the raw response
     * text. An IOException is printed and the method still returns true.
     */
    protected Boolean writeCache(String data)
    {
        try {
            File file = new File(appListDir);
            
            if(!file.exists()) file.mkdirs();

            file = new File(cacheFile);

            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(data);
            writer.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }
    
    /**
     * Returns the cache file's text, or null when the file is absent or unreadable. Lines are
     * joined without separators, the same way fetchFromNetwork joins them, so doInBackground can
     * compare the two strings directly.
     */
    protected String readCache()
    {
        try {
            File file = new File(cacheFile);
            
            if(!file.exists()) {
                return null;
            }
            
            BufferedReader reader = new BufferedReader(new FileReader(file));
            
            StringBuilder builder = new StringBuilder();
            
            String buf = null;
            
            while( (buf = reader.readLine()) != null )
            {
                builder.append(buf);
            }
            
            reader.close();
            
            return builder.toString();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * POSTs four form fields and returns the body text only on HTTP 200; any other status or an
     * exception yields null. The status, or -1 after an exception, is reported to the listener
     * before the body is read.
     */
    protected String fetchFromNetwork()
    {
        String data = null;
        
        DefaultHttpClient httpClient = null;
        try {
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            
            // Falls back to "en" when the default locale has no language code.
            if(lang == null || lang.isEmpty()) lang = "en";
            
            // Only the exact category "all" maps to "1"; every other name sends "0".
            String query_category = category.equals("all") ? "1" : "0";
            
            httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost("http://applist.example");

            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app", "1"   ));
            params.add(new BasicNameValuePair("category", query_category ));
            params.add(new BasicNameValuePair("os" , "2"   ));
            params.add(new BasicNameValuePair("lang", lang ));

            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse response = httpClient.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();
            if(listener != null) {
                listener.onStatusCode(statusCode);
            }
            
            if (statusCode  == HttpStatus.SC_OK){
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                StringBuilder builder = new StringBuilder();

                String buf = null;

                while( (buf = reader.readLine()) != null )
                {
                    builder.append(buf);
                }

                data = builder.toString();

                // Releases the request once the whole body has been read.
                httpPost.abort();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            if(listener != null) {
                listener.onStatusCode(-1);
            }
        }
        finally {
            // Shuts the connection manager down on every path, including failures, so each call
            // uses a new client.
            if(httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        
        return data;
    }

    /**
     * Scans the "category" array for the entry whose "categoryname" equals the current category
     * and builds an ItemList from it. If several entries match, the last one wins because itemList
     * is replaced each time. Returns null when there is no "category" key, when nothing matches,
     * or when a JSON error occurs.
     */
    protected ItemList parseCategory(String data)
    {
        ItemList result = null;
        ItemList itemList = null;
        
        try {
            JSONObject json = new JSONObject(data);

            if (json.has("category"))
            {
                JSONArray jsonArray = json.getJSONArray("category");
                
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject object = jsonArray.getJSONObject(i);
                    
                    if (object.has("categoryname"))
                    {
                        String name = object.getString("categoryname");
                        
                        // The name match is exact and case-sensitive.
                        if (category.equals(name))
                        {
                            itemList = new ItemList();
                            
                            itemList.setTitle(name);
                            
                            if (object.has("imageurl"))
                                itemList.setFilter(object.getString("imageurl"));
                            
                            if (object.has("description"))
                                itemList.setSubtitle(object.getString("description"));
                            
                            if (object.has("sortnum"))
                                itemList.setPosition(object.getInt("sortnum"));
                            
                            if (object.has("application"))
                            {
                                // Items are sorted only when at least one application passed the
                                // checks in parseApps.
                                if( parseApps(object, itemList) ) itemList.sortItems();
                            }
                        }
                    }
                }

                result = itemList;
            }
        }
        catch (JSONException exception) {
            exception.printStackTrace();
            // A partly filled list is emptied, but result is still null at this point, so the
            // caller gets null.
            if (itemList != null) itemList.clearItems();
        }

        return result;
    }
    
    /**
     * Adds each application entry that has all of "appname", "downloadurl", a parsable "release"
     * and "sortnum"; entries missing any of them are skipped silently. Returns true if at least
     * one item was added, and false after a JSON error even if some items were already added.
     */
    @SuppressLint("SimpleDateFormat")
    protected synchronized Boolean parseApps(JSONObject json, ItemList itemList)
    {
        Boolean ret = false;
        
        try {
            if (json.has("application"))
            {
                JSONArray jsonArray = json.getJSONArray("application");
                
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    // Each flag becomes true only when its field is found (the date also has to
                    // parse); all four must be true for the item to be kept.
                    Boolean noUrl      = false;
                    Boolean noDate     = false;
                    Boolean noSortNum  = false;
                    Boolean noName     = false;
                    
                    ContentItem item = new ContentItem();

                    JSONObject object = jsonArray.getJSONObject(i);
                    
                    if (object.has("appname"))
                    {
                        String name = object.getString("appname");
                        item.setName(name);
                        noName = true;
                    }
                    
                    if (object.has("appid"))
                        item.setAppId(object.getString("appid"));
                    
                    if (object.has("iconurl"))
                        item.setIconUrl(object.getString("iconurl"));
                    
                    if (object.has("description"))
                        item.setDescription(object.getString("description"));
                    
                    if (object.has("imageurl"))
                        item.setImageUrl(object.getString("imageurl"));
                    
                    if (object.has("downloadurl"))
                    {
                        String url = object.getString("downloadurl");
                        noUrl = true;
                        item.setDownloadUrl(url);
                    }
                    
                    if (object.has("price"))
                    {
                        int pricing = object.getInt("price");
                        // A price of 1 gives rank 4; any other value, including 0, gives rank 8.
                        item.setRank(pricing == 1 ? 4 : 8);
                    }
                    
                    if (object.has("release"))
                    {
                        String dateStr = object.getString("release");
                        try {
                            // Expects year, month and day separated by slashes; a value that
                            // throws ParseException keeps the item out of the list.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                            item.setReleaseDate(format.parse(dateStr));
                            noDate = true;
                        }
                        catch(ParseException e) {
                            e.printStackTrace();
                            noDate = false;
                        }
                    }
                    
                    if(object.has("sortnum"))
                    {
                        item.setSortOrder(object.getInt("sortnum"));
                        noSortNum = true;
                    }
                    
                    if(noName && noUrl && noDate && noSortNum) {
                        // Image and icon paths are built from getId inside the AppList directory;
                        // an id of 12 gives ".../AppList/12.jpg" and ".../AppList/12.png".
                        item.setFileName(appListDir + item.getId() + ".jpg");
                        item.setIconFileName(appListDir + item.getId() + ".png");
                        itemList.addItem(item);
                        ret = true;
                    }
                }
            }
        }
        catch (JSONException exception) {
            exception.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Notifies when the caller set notify or the last run changed the data.
     */
    private Boolean shouldNotify(){ return notify || changed; }

    public void setNotify(Boolean notify){ this.notify = notify; }
    public void setListener(Callback callback) { listener = callback; }
    public void setUseNetwork(Boolean useNetwork) { this.useNetwork = useNetwork; }

    @Override
    protected ItemList doInBackground(String... params)
    {
        // Reset on each run so a change from an earlier run does not carry over.
        changed = false;
        category = params[0];
        
        String cacheData = readCache();
        
        String networkData = null;
        
        if(useNetwork == true)
        {
            networkData = fetchFromNetwork();
        }
        
        String data = null;
        
        // With no cache, the network text (possibly null) is used and marked changed. With both
        // texts, the network text is used and marked changed only if they differ. With no network
        // text, the cache is used unchanged. Example: cache "A" and network "B" give data "B" with
        // changed true.
        if(cacheData == null) {
            changed = true;
            data = networkData;
        }
        else if(networkData != null) {
            if(!cacheData.equals(networkData)) {
                changed = true;
            }
            data = networkData;
        }
        else {
            data = cacheData;
        }
        
        // Missing or empty text yields null without parsing; onPostExecute may still pass that
        // null to the listener.
        if( data == null || data.isEmpty() ) return null;
        
        ItemList list = parseCategory(data);
        
        // The cache is rewritten only when the new text produced a list, so text without the
        // requested category is never stored.
        if(changed && list != null) {
            deleteCache();
            writeCache(data);
        }
        
        return list;
    }

    @Override
    protected void onPostExecute(ItemList itemList)
    {
        if(shouldNotify()) {
            if(listener != null) {
                listener.onResult(itemList);
            }
        }
    }

    /**
     * Implemented by the caller; onStatusCode runs on the background thread inside
     * fetchFromNetwork, onResult on the UI thread.
     */
    public interface Callback
    {
        public void onStatusCode(int code);
        public void onResult    (ItemList list);
    }
    
}
