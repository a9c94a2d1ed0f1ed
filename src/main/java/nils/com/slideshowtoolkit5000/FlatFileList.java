/*
 * Holds an ordered, flat list of files to display, each with a network flag and, for networked
 * files, share credentials. It is saved to and restored from a Bundle under keys built from a
 * caller-given prefix and each entry's index.
 */
package nils.com.slideshowtoolkit5000;

import android.os.Bundle;

import java.util.ArrayList;

public class FlatFileList
{
    /**
     * One file to show; m_NetworkShareInfo is set only for networked entries.
     */
    public static class FileEntry
    {
        public String m_FileName = null;

        public Boolean m_NetworkedFile = false;

        // Only applicable if a network file:
        public NetworkShareInfo m_NetworkShareInfo = null;
    }

    public ArrayList<FileEntry> m_TheList;

    public FlatFileList()
    {
        m_TheList = new ArrayList<FileEntry>();
    }

    /**
     * Example keys for prefix "show": "show_numEntries", then "show_entry_0_filename",
     * "show_entry_0_networked"; credentials are written only for networked entries, so their share
     * info must be non-null, with the password passed through Encrypt.
     */
    public void SaveToBundle( String keyStart, Bundle bundle )
    {
        bundle.putInt( keyStart + "_numEntries", m_TheList.size() );

        for( int i=0; i<m_TheList.size(); i++ )
        {
            String entryKeyStart = keyStart + "_entry_"+Integer.toString(i);

            bundle.putString( entryKeyStart+"_filename", m_TheList.get(i).m_FileName );
            bundle.putBoolean( entryKeyStart+"_networked", m_TheList.get(i).m_NetworkedFile );

            if( m_TheList.get(i).m_NetworkedFile )
            {
                bundle.putString( entryKeyStart+"_ipaddress", m_TheList.get(i).m_NetworkShareInfo.m_ipAddress );
                bundle.putString( entryKeyStart+"_username", m_TheList.get(i).m_NetworkShareInfo.m_Username );
                bundle.putString( entryKeyStart+"_pwd",
                        SlideShowBaseApplication.m_StringEncryptionHelper.Encrypt(m_TheList.get(i).m_NetworkShareInfo.m_Password) );
            }
        }
    }

    /**
     * Replaces the contents with the saved entries; a missing file name is left null.
     */
    public void LoadFromBundle( String keyStart, Bundle bundle )
    {
        m_TheList.clear();
        NetworkShareInfo networkShareInfo = null;

        int numEntries = bundle.getInt( keyStart + "_numEntries", 0 );

        for( int i=0; i<numEntries; i++ )
        {
            String entryKeyStart = keyStart + "_entry_"+Integer.toString(i);

            FileEntry entry = new FileEntry();
            entry.m_FileName = bundle.getString( entryKeyStart+"_filename" );
            entry.m_NetworkedFile = bundle.getBoolean( entryKeyStart+"_networked", false );

            // Only the first networked entry's credential keys are read; every later networked
            // entry references that same object.
            if( entry.m_NetworkedFile )
            {
                if( networkShareInfo != null )
                {
                    // Re-use the share info of the first networked entry:
                    entry.m_NetworkShareInfo = networkShareInfo;

                } else
                {
                    entry.m_NetworkShareInfo = new NetworkShareInfo();
                    entry.m_NetworkShareInfo.m_ipAddress = bundle.getString(entryKeyStart + "_ipaddress");
                    entry.m_NetworkShareInfo.m_Username = bundle.getString(entryKeyStart + "_username");
                    entry.m_NetworkShareInfo.m_Password = SlideShowBaseApplication.m_StringEncryptionHelper.Decrypt(
                            bundle.getString(entryKeyStart + "_pwd"));

                    // Use as reference for any following network entries:
                    networkShareInfo = entry.m_NetworkShareInfo;
                }
            }

            m_TheList.add( entry );
        }
    }
}
