/*
 * Downloads a jar from the URL given as the first argument and starts it, refusing to run on Java
 * 1.5 to 1.7. The jar is kept in a JumpStart folder on the drive that holds the Java home. It is
 * fetched again only when the local copy is missing or the server's Last-Modified value differs
 * from the one cached in user Preferences under the jar's name. The download runs in a SwingWorker
 * that reports progress to a ProgressDialog, writes to a temporary file and checks for a zip
 * header before replacing the jar. Running with no arguments clears the cached timestamps and
 * exits.
 */
package jumpstart;

import java.awt.Desktop;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class Main
{
    public static void main(String[] args)
    {
        // Every path ends with exit status 0; a started jar runs outside this process.
        if (ensureJava8())
        {
            launchApp(args);
        }

        System.exit(0);
    }

    private static boolean ensureJava8()
    {
        String javaVersion = System.getProperty("java.version");
        // Only these three prefixes are refused, so values such as "1.8.0_202" or "11.0.2" pass.
        if (javaVersion.startsWith("1.5") || javaVersion.startsWith("1.6") || javaVersion.startsWith("1.7"))
        {
            JOptionPane.showMessageDialog(null, "You MUST upgrade to the latest version of Java before the application will run.\n"
                    + "When you close this message you will be taken to the download page; Please follow the instructions therein.\n"
                    + "If you need assistance, please contact our support department on 0123 456 7890.\n"
                    + "You are currently running Java version " + javaVersion);
            try
            {
                Desktop.getDesktop().browse(new URI("http://www.java.com/en/download/"));
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(null, ex);
            }
            return false;
        }
        return true;
    }

    private static void launchApp(String[] args)
    {
        String vmArg = "";
        try
        {
            // With no arguments the process exits inside the call, so args[0] below is never read.
            if (args.length == 0)
            {
                flushPrefsAndExit();
            }
            else if (args.length > 1)
            {
                // Arguments after the URL are joined with a trailing space each, e.g. {url,
                // "-Xmx512m", "-Dx=1"} gives "-Xmx512m -Dx=1 ", which is placed before -jar.
                for (int i = 1; i < args.length; i++)
                {
                    vmArg += args[i] + " ";
                }
            }
            URL url = new URL(args[0]);
            String jarName = new File(url.getFile()).getName();
            // Takes the drive letter of java.home, e.g. "C:\Program Files\Java\jre" gives
            // "C:\JumpStart".
            String folderPath = System.getProperty("java.home").substring(0, 1) + ":\\JumpStart";
            File localFile = new File(folderPath + "\\" + jarName);
            try
            {
                new File(folderPath).mkdirs();
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setConnectTimeout(5000);
                httpConnection.setReadTimeout(5000);
                httpConnection.connect();
                long lastModified = httpConnection.getLastModified();
                Preferences prefs = Preferences.userRoot().node("JumpStart");
                // A jar never stored before reads as "0", so its first comparison is against 0.
                long cachedLastModified = Long.valueOf(prefs.get(jarName, "0"));
                if (!localFile.exists() || lastModified != cachedLastModified)
                {
                    if (download(httpConnection, localFile)) {
                        // The timestamp is saved only after a successful download, so a failed or
                        // rejected one is retried on the next run.
                        prefs.put(jarName, String.valueOf(lastModified));
                        prefs.flush();
                    }
                }
                httpConnection.disconnect();
            }
            catch (Exception ex)
            {
                // Network or download errors are shown, but the launch below still goes ahead with
                // whatever local copy exists.
                JOptionPane.showMessageDialog(null, ex.toString());
            }
            if (!vmArg.isEmpty())
            {
                // With VM arguments a new javaw process is started; otherwise the jar is handed to
                // the desktop's handler for its file type.
                Runtime.getRuntime().exec("javaw " + vmArg + "-jar " + localFile.getCanonicalPath());
            }
            else
            {
                Desktop.getDesktop().open(localFile);
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(null, ex.toString());
        }
    }

    private static boolean download(final HttpURLConnection httpConnection, final File localFile) throws InterruptedException, ExecutionException
    {
        SwingWorker worker = new SwingWorker()
        {
            @Override
            protected Object doInBackground()
            {
                boolean success = false;
                try
                {
                    // Writing to a ".tmp" file first keeps a partial download from overwriting the
                    // working jar.
                    File tempFile = new File(localFile.getCanonicalPath() + ".tmp");
                    try (DataInputStream input = new DataInputStream(httpConnection.getInputStream());
                            FileOutputStream os = new FileOutputStream(tempFile))
                    {
                        boolean eof = false;
                        byte[] b = new byte[100 * 1024];
                        int length = httpConnection.getContentLength();
                        int lengthDownloaded = 0;
                        while (!eof)
                        {
                            int bytesRead = input.read(b);
                            if (bytesRead == -1)
                            {
                                eof = true;
                            }
                            else
                            {
                                os.write(b, 0, bytesRead);
                            }
                            lengthDownloaded += bytesRead;
                            // Content length is -1 when the server does not report it
                            if (length > 0)
                            {
                                // Percent of the reported length, e.g. 51200 of 204800 bytes gives
                                // 25.
                                setProgress((int) (((float) lengthDownloaded / length) * 100f));
                            }
                        }
                    }
                    // Jar and zip files begin with "P" and "K" (80 and 75); other content, such as
                    // an HTML error page, is not used and the old jar stays in place.
                    if (!fileBeginsWithPK(tempFile))
                    {
                        success = false;
                    }
                    else
                    {
                        success = true;
                        if (localFile.exists())
                        {
                            // The old jar is deleted before renaming; if the delete fails, the
                            // rename is skipped and the result is false.
                            success = localFile.delete();
                        }
                        if (success)
                        {
                            success = tempFile.renameTo(localFile);
                        }
                    }
                }
                catch (Exception ex)
                {
                    JOptionPane.showMessageDialog(null, ex.toString());
                }
                return success;
            }

            private boolean fileBeginsWithPK(File tempFile) throws IOException
            {
                boolean valid = false;
                FileReader fr = new FileReader(tempFile);
                if (fr.read() == 80 && fr.read() == 75)
                {
                    valid = true;
                }
                fr.close();
                return valid;
            }
        };
        ProgressDialog dialog = new ProgressDialog();
        worker.addPropertyChangeListener(dialog);
        worker.execute();
        dialog.setVisible(true);
        // get() waits for doInBackground to finish; exceptions are caught inside it, so it yields
        // the success flag.
        return (Boolean) worker.get();
    }

    private static void flushPrefsAndExit() throws BackingStoreException
    {
        Preferences prefs = Preferences.userRoot().node("JumpStart");
        // Removing the whole node drops every cached timestamp, so each jar is downloaded again on
        // its next launch.
        prefs.removeNode();
        prefs.flush();
        System.exit(0);
    }
}
