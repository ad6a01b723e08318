/*
 * Opens an HTTP connection, either directly in read mode or through a gateway host. It retries
 * once on a WML response and follows 302 redirects. open sets up and sends the request, then sets
 * state to 1 on success or 2 otherwise. Callers then call getInputStream before getLength, which
 * reports -1 until a stream exists, and finish with close, which resets state so isDone returns
 * true.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpLoader
{

    public HttpLoader()
    {
        // State 2 means idle or finished and 1 means a request is open; isDone tests for 2.
        state = 2;
    }

    public boolean open(String s, int i, KeyValue akeyvalue[])
    {
        state = 1;
        s = Utils.normalizeUrl(s);
        boolean flag = false;
        try
        {
            // At most two attempts, each closing any connection left from the previous one.
            for(int j = 0; j < 2; j++)
            {
                if(connection != null)
                {
                     ((Connection) connection).close();
                    connection = null;
                }
                String s1;
                // Any mode other than 1 or 2 leaves connection null, so the setRequestProperty
                // below throws NullPointerException, which is caught further down, and open
                // returns false.
                switch(i)
                {
                case 1: 
                    connection = (HttpConnection)Connector.open(s, 1);
                    if(connection == null)
                    {
                        state = 2;
                        return false;
                    }
                    break;

                case 2: 
                    int k = s.indexOf("://") + 3;
                    int k1 = s.indexOf('/', k);
                    String s2 = s.substring(k, k1);
                    String s3 = s.substring(k1 + 1);
                    connection = (HttpConnection)Connector.open((new StringBuffer("http://")).append(AppState.gateway).append("/").append(s3).toString());
                    if(connection == null)
                    {
                        state = 2;
                        return false;
                    }
                    // The request goes to the gateway, and the original host travels in
                    // X-Online-Host.
                    connection.setRequestProperty("X-Online-Host", s2);
                    break;
                }
                if(akeyvalue != null)
                {
                    for(int l = 0; l < akeyvalue.length; l++)
                        connection.setRequestProperty(akeyvalue[l].key, akeyvalue[l].value);

                }
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Connection", "close");
                if(connection.getResponseCode() == 200 || connection.getResponseCode() == 206)
                {
                    // Success needs a non-WML body. A WML response is closed and the loop tries
                    // once more, after which flag stays false.
                    if((s1 = connection.getHeaderField("Content-Type")) == null || !s1.startsWith("text/vnd.wap.wml"))
                    {
                        flag = true;
                        break;
                    }
                    ((Connection) connection).close();
                    connection = null;
                } else
                if(connection.getResponseCode() == 302)
                {
                    // Follows the Location header; j-- cancels the loop increment, so a redirect
                    // does not use up an attempt.
                    s = Utils.normalizeUrl(connection.getHeaderField("location"));
                    j--;
                } else
                {
                    ((Connection) connection).close();
                    connection = null;
                    break;
                }
            }

        }
        catch(ConnectionNotFoundException connectionnotfoundexception)
        {
           
           (new StringBuffer(String.valueOf(s))).append("Нет доступа!").append(connectionnotfoundexception.toString()).toString();
        }
        catch(NullPointerException nullpointerexception)
        {
            
         (new StringBuffer("Указатель")).append(nullpointerexception.toString()).toString();
        }
        catch(SecurityException securityexception)
        {
           (new StringBuffer("Операция закончена")).append(securityexception.toString()).toString();
        }
        catch(Throwable throwable)
        {
           (new StringBuffer(String.valueOf(s))).append("Нет соединения!").append(throwable.toString()).toString();
        }
        // Every exception path reaches here with flag false, so state returns to 2.
        state = flag ? 1 : 2;
        return flag;
    }

    public final long getLength()
    {
        // Returns -1 until getInputStream has set stream, so call that first.
        if(connection != null && stream != null)
            return connection.getLength();
        return -1L;
    }

    public final InputStream getInputStream()
    {
        if(connection != null)
            try
            {
                // Opens a new stream on each call; on IOException the earlier stream, possibly
                // null, is returned.
                stream = connection.openInputStream();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        return stream;
    }

    public boolean close()
    {
        if(connection != null)
        {
            try
            {
                 ((Connection) connection).close();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            connection = null;
        }
        state = 2;
        return true;
    }

    public final boolean isDone()
    {
        if(state == 2)
            return true;
        return false;
    }

    private InputStream stream;
    private HttpConnection connection;
    private int state;
    // download slot control, read and set by DownloadQueue across threads
    volatile int command;
    volatile int status;
    volatile boolean paused, stopRequested, resumeRequested;
}
