/*
 * Lets the user enter a network share's address and login, find hosts on the local Wi-Fi subnet,
 * test an SMB connection with jcifs, and return the entered values as the activity result. A
 * search runs as follows: onSearchClicked shows a progress dialog and calls StartScan, which takes
 * a three-byte prefix from the DHCP info and starts ten threads, each probing its own slice of
 * host numbers 1 to 254. The threads share a counter, a running-thread count and the found list,
 * all guarded by the m_FoundServersList monitor. The identity of the m_ScanThreads array tells a
 * thread whether its search is still current. The last thread to finish posts the results dialog
 * to the UI thread. onPause cancels a search; onResume resets the state and restarts a search
 * whose dialog is still open.
 */
package nils.com.slideshowtoolkit5000;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class NewNetworkShareActivity extends Activity
{
    private static final String TAG = "SlideshowToolkit5000";
    /**
     * Ten scan threads split host numbers 1 to 254 into slices of 25, with the last thread taking
     * the remainder.
     */
    private static final int m_NumThreads = 10;

    /**
     * Also marks a search the user has not cancelled: onResume restarts the scan when this is
     * still non-null.
     */
    protected ProgressDialog m_SearchingDialog  = null;
    /**
     * The array of the current search also serves as its identity. A thread whose captured array
     * no longer equals this field belongs to an older search and stops touching shared state. The
     * field is volatile so the threads see a replacement at once.
     */
    protected volatile Thread[] m_ScanThreads   = null;
    /**
     * Dotted prefix of the first three address bytes, such as 192.168.1., to which each thread
     * appends a host number.
     */
    protected String         IPsubnet           = null;
    /**
     * Written under the m_FoundServersList lock; the UI thread reads it to set the progress bar.
     */
    protected int            m_NumScanned       = 0; // IP addresses scanned
    /**
     * The thread that brings this count to zero posts the results dialog.
     */
    protected int            m_NumThreadsRunning= 0; // Number of background scanning threads still running
    /**
     * Polled by the scan threads before each address; it is volatile so a cancel made on the UI
     * thread is seen.
     */
    protected volatile boolean m_bCancelRequested = false;
    /**
     * Written by the connection-test thread and read by the UI runnable that the thread posts
     * afterwards.
     */
    protected String         m_ConnectionTestResultString;
    protected ProgressDialog m_TestConnectionDialog = null;

    /**
     * Host names found by the current search; its monitor also guards the array swap, both
     * counters and the cancel reset.
     */
    protected ArrayList<String> m_FoundServersList  = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_network_share);
    }

    /**
     * The dialog's maximum of 254 equals the number of host numbers scanned, so the bar reaches
     * full when every address has been counted.
     */
    public void onSearchClicked(View view)
    {
        m_SearchingDialog = new ProgressDialog(this);
        m_SearchingDialog.setTitle("Network");
        m_SearchingDialog.setMessage("Scanning");
        m_SearchingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_SearchingDialog.setProgress(0);
        m_SearchingDialog.setMax(254);
        m_SearchingDialog.setCancelable(true);
        m_SearchingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancelling only raises the flag. The threads stop at their next check, and
                // because the flag stays set, the last thread posts no results.
                AbortScan();

                m_SearchingDialog.dismiss();
                m_SearchingDialog = null;
            }
        });

        m_SearchingDialog.show();

        // The dialog is shown first so that StartScan can dismiss it when there is no usable
        // network.
        StartScan();
    }

    public void StartScan()
    {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // With no active network, the progress dialog is closed and the user is told, without
        // starting any threads.
        if (activeNetwork == null)
        {
            if (m_SearchingDialog != null)
            {
                m_SearchingDialog.dismiss();
                m_SearchingDialog = null;
            }
            new AlertDialog.Builder(this).setMessage("Network not connected").setCancelable(true).show();
        }
        else
        {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                // Connected to mobile network, not to a WIFI network. Then, the rest of this code will not work well. Scanning will not work. In this case,
                // or if there is no network at all, we fail.
                if (m_SearchingDialog != null)
                {
                    m_SearchingDialog.dismiss();
                    m_SearchingDialog = null;
                }
                new AlertDialog.Builder(this).setMessage("This application is meant for WIFI networks.").setCancelable(true).show();
            }
            else
            {
                // Ok, looks like we are connected to a wifi network. Fine. Let's scan.

                WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                DhcpInfo info= wifi.getDhcpInfo();

                // DhcpInfo.ipAddress holds this device's address; only its first three bytes are
                // kept.
                IPsubnet = getIPsubnet(info.ipAddress);

                final Thread[] scanThreads = new Thread[m_NumThreads];
                // Threads of an earlier search stop when they see the new array, and leave the
                // counts and the list of this search alone.
                synchronized (m_FoundServersList)
                {
                    // All state of the new search is set in one locked block before any thread
                    // starts, so an older thread checking the array under the lock never counts
                    // into the new search.
                    m_ScanThreads = scanThreads;
                    m_NumScanned = 0;
                    // Set to the full count before the threads start, so a thread that finishes
                    // early cannot drive it to zero while others are still being created.
                    m_NumThreadsRunning = m_NumThreads;
                    m_bCancelRequested = false;
                    m_FoundServersList.clear();
                }

                for (int i=0; i<m_NumThreads; i++)
                {
                    final int threadSlot = i;
                    m_ScanThreads[i] = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Each thread has its own slot from 0 to 9, given when it is
                                // made. That slot decides its address range.
                                int NumAddressesToScan = 25;
                                // Example: slot 3 scans 76 to 100. Slot 9 would end at 250 but is
                                // widened to 254, so it covers 226 to 254, and the ten slices
                                // cover 1 to 254 exactly once.
                                int LoopStartAddress = (NumAddressesToScan * threadSlot) + 1;
                                int LoopEndAddress = LoopStartAddress + NumAddressesToScan - 1;
                                if (threadSlot == (m_NumThreads - 1))
                                {
                                    LoopEndAddress = 254;
                                }

                                // Milliseconds that isReachable may block per address, so a slice
                                // of unresponsive hosts can take about 25 times this.
                                int ReachableTimeout = 1500;

                                if (IPsubnet.endsWith("*"))
                                {
                                    IPsubnet = IPsubnet.substring(0, IPsubnet.length() - 1);
                                }

                                for (int numTries = 0; numTries < 1; numTries++)
                                {
                                    // Stop on a cancel, or when a newer search or onResume has
                                    // replaced the array.
                                    if (m_bCancelRequested || m_ScanThreads != scanThreads)
                                    {
                                        break;
                                    }

                                    for (int j = LoopStartAddress; j <= LoopEndAddress; j++)
                                    {
                                        if (m_bCancelRequested || m_ScanThreads != scanThreads)
                                        {
                                            break;
                                        }
                                        String loopItem = new String(IPsubnet + String.valueOf(j));
                                        try
                                        {
                                            // isReachable blocks the thread for up to the timeout;
                                            // getCanonicalHostName falls back to the address text
                                            // when no name resolves.
                                            InetAddress server = InetAddress.getByName(loopItem);
                                            if (server.isReachable(ReachableTimeout))
                                            {
                                                String hostName = server.getCanonicalHostName();
                                                synchronized (m_FoundServersList)
                                                {
                                                    if (m_ScanThreads == scanThreads)
                                                    {
                                                        // Only the current search's list grows; a result
                                                        // from a superseded thread is dropped.
                                                        m_FoundServersList.add(hostName);
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            // A failed probe is logged, and the address is still
                                            // counted below, so the progress bar keeps moving.
                                            Log.i(TAG, "Exception while checking for reachability of server: " + Integer.toString(j));
                                        }

                                        // Shared counter that drives the progress bar.
                                        synchronized (m_FoundServersList)
                                        {
                                            if (m_ScanThreads == scanThreads)
                                            {
                                                // Counting under the lock keeps increments from ten
                                                // threads from being lost.
                                                m_NumScanned++;
                                            }
                                        }

                                        // Update progress dialog
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The dialog may have been cancelled or dismissed by
                                                // the time this runs on the UI thread.
                                                if (m_SearchingDialog != null)
                                                {
                                                    m_SearchingDialog.setProgress(m_NumScanned);
                                                }
                                            }
                                        });
                                    }

                                    ReachableTimeout += 500;
                                }
                            }
                            catch (Exception e)
                            {

                            }

                            synchronized (m_FoundServersList)
                            {
                                if (m_ScanThreads != scanThreads)
                                {
                                    return; // a later search or onResume has taken over the counts
                                }
                                // Each thread decrements exactly once, even after an exception or
                                // a cancel, unless its search was superseded.
                                m_NumThreadsRunning--;
                                // Only the last thread of a search that was not cancelled posts
                                // the results.
                                if ((m_NumThreadsRunning == 0) && (m_bCancelRequested == false))
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Checked again on the UI thread, because the array
                                            // may have been replaced between posting and running.
                                            if (m_ScanThreads != scanThreads)
                                            {
                                                return; // a pause stopped this search after it ended, and it runs again
                                            }
                                            if (m_SearchingDialog != null)
                                            {
                                                m_SearchingDialog.dismiss();
                                                m_SearchingDialog = null;
                                            }
                                            ShowResultsDialog();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    m_ScanThreads[i].start();
                }
            }
        }
    }

    /**
     * Does not interrupt or wait for the threads; a probe already inside isReachable runs until
     * its timeout first.
     */
    public void AbortScan()
    {
        m_bCancelRequested = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resets the scan state when the activity comes back, so a new search starts clean. The
        // threads of a search that onPause stopped see the reset and end.
        synchronized (m_FoundServersList)
        {
            // Clearing the array makes every running scan thread see itself as superseded, so it
            // stops without touching the counts.
            m_ScanThreads = null;
            m_NumScanned = 0;
            m_NumThreadsRunning = 0;
            m_bCancelRequested = false;
            m_FoundServersList.clear();
        }
        // A search that onPause stopped starts again under its dialog.
        if (m_SearchingDialog != null)
        {
            // On the first resume after onCreate the dialog is still null, so nothing starts; only
            // a search paused with its dialog open is restarted from the beginning.
            StartScan();
        }
    }

    @Override
    protected void onPause()
    {
        AbortScan(); // To be sure that the scan is aborted. The background tasks will not keep going while the user is doing something else.
        super.onPause();
    }

    /**
     * Takes the three low bytes of addr, lowest first, as decimal numbers each followed by a dot,
     * and drops the top byte. Example: bytes 192, 168, 1 and 23 from low to high give 192.168.1.,
     * with the 23 discarded.
     */
    private static String getIPsubnet(int addr)
    {
        StringBuffer buf= new StringBuffer();
        buf.append(addr&0xff).append('.');
        addr>>>=8;
        buf.append(addr&0xff).append('.');
        addr>>>=8;
        buf.append(addr&0xff).append('.');

        return buf.toString();
    }

    protected void ShowResultsDialog()
    {
        // Runs on the UI thread after every thread of the search has counted itself out.
        if (m_FoundServersList.size() == 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Scan result");
            builder.setCancelable(true);
            builder.setMessage("No servers were found (sometimes, trying again helps)");
            builder.setPositiveButton("OK", null);
            AlertDialog resultsDialog = builder.create();
            resultsDialog.show();
        }
        else
        {
            // The labels keep the order in which the threads added the names, so the tapped item
            // index maps straight back into the list.
            CharSequence[] cs = m_FoundServersList.toArray(new CharSequence[m_FoundServersList.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose server:");
            builder.setCancelable(true);
            builder.setItems(cs, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int item)
                {
                    String selectedServer = m_FoundServersList.get(item);

                    // Fill text box for IP address, through the activity
                    EditText tv = (EditText)findViewById(R.id.new_ip_address);
                    // Only fills the address field; the user still confirms with OK.
                    tv.setText(selectedServer);
                }
            });
            AlertDialog resultsDialog = builder.create();
            resultsDialog.show();
        }
    }

    public void OnOKClicked(View view)
    {
        // Normalizing first means the returned address always ends with a slash and the user name
        // is trimmed; the password is passed as typed.
        FixInputs();

        // Return OK with information
        Intent returnIntent = new Intent();
        returnIntent.putExtra("IPaddress",((EditText)findViewById(R.id.new_ip_address)).getText().toString());
        returnIntent.putExtra("User",((EditText)findViewById(R.id.new_username)).getText().toString());
        returnIntent.putExtra("Pwd",((EditText)findViewById(R.id.new_password)).getText().toString());
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    public void OnTestConnectionClicked(View view)
    {
        FixInputs();

        m_TestConnectionDialog = new ProgressDialog(this);
        m_TestConnectionDialog.setTitle("Network Share");
        m_TestConnectionDialog.setMessage("Testing connection, please wait");
        // Not cancellable, so the dialog stays until the test thread dismisses it.
        m_TestConnectionDialog.setCancelable(false);
        m_TestConnectionDialog.show();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The fields are read on the worker thread after FixInputs has run, so the address
                // already ends with a slash.
                String ipAddress     = ((EditText)findViewById(R.id.new_ip_address)).getText().toString();
                String username      = ((EditText)findViewById(R.id.new_username)).getText().toString();
                String pwd           = ((EditText)findViewById(R.id.new_password)).getText().toString();
                // An empty domain string is passed; only the user name and password are supplied.
                NtlmPasswordAuthentication smbAuthentication = new NtlmPasswordAuthentication("", username, pwd);

                String sambaPrefixString = ("smb://" + ipAddress);
                // A trailing slash makes the URL name the server or share itself as a directory.
                if (!sambaPrefixString.endsWith("/"))
                {
                    sambaPrefixString += "/";
                }

                boolean connectionOK = true;
                try
                {
                    SmbFile root = new SmbFile(sambaPrefixString, smbAuthentication);

                    // exists() makes the network round trip, which is why the test runs off the UI
                    // thread.
                    if(!root.exists())
                    {
                        connectionOK = false;
                        m_ConnectionTestResultString = "Share/server root does not exist";
                    }
                }
                catch (MalformedURLException e)
                {
                    connectionOK = false;
                    m_ConnectionTestResultString = "Malformed address";
                }
                catch (SmbAuthException e)
                {
                    connectionOK = false;
                    m_ConnectionTestResultString = "Login error";
                }
                catch (SmbException e)
                {
                    connectionOK = false;
                    m_ConnectionTestResultString = e.getMessage();
                }

                m_TestConnectionDialog.dismiss();
                m_TestConnectionDialog = null;

                // Both outcomes are shown through runOnUiThread, because the dialogs are built on
                // the UI thread.
                if (connectionOK)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            new AlertDialog.Builder(NewNetworkShareActivity.this).setTitle("Result").setMessage("Connection OK").setPositiveButton("Close", null).show();
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            new AlertDialog.Builder(NewNetworkShareActivity.this).setTitle("Result").setMessage("Connection failed: " + m_ConnectionTestResultString).setPositiveButton("Close", null).show();
                        }
                    });
                }
            }
        }).start();
    }

    protected void FixInputs()
    {
        String ipAddress = ((EditText)findViewById(R.id.new_ip_address)).getText().toString();
        ipAddress = ipAddress.trim();

        if (!ipAddress.endsWith("/"))
        {
            ipAddress += "/";
        }

        ((EditText)findViewById(R.id.new_ip_address)).setText(ipAddress);

        String user = ((EditText)findViewById(R.id.new_username)).getText().toString();
        // Only the user name is trimmed; the password field is left as typed.
        user = user.trim();
        ((EditText)findViewById(R.id.new_username)).setText(user);
    }
}
