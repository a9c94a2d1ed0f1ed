/*
 * Holds the slideshow's selectable images as a list of named categories, each holding files with
 * an on/off flag and optionally a tree of sub-categories. CreateFromSystem fills the list from the
 * device's MediaStore images, grouped by bucket name. SynchroniseLocalFiles rebuilds it the same
 * way, keeps earlier selections and keeps network-share categories. The tree is written to and
 * read from a Bundle or SharedPreferences with flat string keys built from a list name and
 * category indices, so the save and load methods must build identical keys. ExtractIntoFileList
 * flattens the enabled files, in tree order, into a FlatFileList.
 */
package nils.com.slideshowtoolkit5000;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

public class CategorizedPlayList
{
    /**
     * Pairs one full file path with its selection flag; m_Enabled is a boxed Boolean that is
     * unboxed in conditions, so it must not be left null.
     */
    public static class EnabledFile
    {
        public String m_FileName;       // full name including path
        public Boolean m_Enabled;
    }

    /**
     * One node of the category tree: its own files, optional children and optional network-share
     * details; the recursive methods handle this level's files first, then the children in list
     * order.
     */
    public static class Category
    {
        private static final String TAG="SlideshowToolkit5000";

        public String m_CategoryName;
        public ArrayList<EnabledFile> m_Files;

        // Network storage:
        public Boolean m_bNetworkShare = false;

        // Allows hierarchies to be built:
        public ArrayList<Category> m_SubCategories = null;

        // Only set for network folders, may be shared with parent and sub categories:
        public NetworkShareInfo m_NetworkShareInfo = null;

        /**
         * Status values for a network category's connection progress; every category starts as
         * eUnsynchronised.
         */
        public enum SynchronisationStatus
        {
            eUnsynchronised,
            eLogginIn,
            eSynchronising,
            eSynchronised
        }
        public SynchronisationStatus m_SyncStatus = SynchronisationStatus.eUnsynchronised;

        /**
         * Counts enabled files here plus, recursively, in every sub-category; m_Files must be
         * non-null. Example: three files with two enabled, and one child with one enabled, gives
         * 3.
         */
        public int GetNumSelectedImages()
        {
            int numEnabled = 0;
            for( int i=0; i< m_Files.size(); i++ )
            {
                if (m_Files.get(i).m_Enabled)
                {
                    numEnabled++;
                }
            }
            if( m_SubCategories != null )
            {
                for( int i=0; i<m_SubCategories.size(); i++ )
                {
                    numEnabled += m_SubCategories.get(i).GetNumSelectedImages();
                }
            }
            return numEnabled;
        }

        /**
         * Applies the flag to the whole subtree, so deselecting a parent also deselects every
         * nested category.
         */
        public void SetAllEnabled( boolean b )
        {
            for( int i=0; i<m_Files.size(); i++ )
            {
                m_Files.get(i).m_Enabled = b;
            }

            if( m_SubCategories != null )
            {
                for( int i=0; i<m_SubCategories.size(); i++ )
                {
                    m_SubCategories.get(i).SetAllEnabled(b);
                }
            }
        }

        /**
         * Keys are prefixed with listName, the category index and underscores; for listName "main"
         * and categoryId 2 the name goes under "main_2_catName" and the first file under
         * "main_2_fileName_0" and "main_2_fileEnabled_0".
         */
        public void SaveToBundle( String listName, int categoryId, Bundle bundle )
        {
            String keyStart = new String(listName + "_" + Integer.toString(categoryId) + "_");

            bundle.putString( keyStart+"catName", m_CategoryName );
            bundle.putInt(keyStart+"numFiles", m_Files.size() );

            for( int i=0; i<m_Files.size(); i++ )
            {
                bundle.putString(   keyStart+"fileName_"+Integer.toString(i), m_Files.get(i).m_FileName );
                bundle.putBoolean(  keyStart+"fileEnabled_"+Integer.toString(i), m_Files.get(i).m_Enabled );
            }

            // The flag is always written so a load can tell local from network categories;
            // credentials are written only when it is set, so m_NetworkShareInfo must then be
            // non-null, and the password goes through the encryption helper's Encrypt, with the
            // load methods calling Decrypt.
            bundle.putBoolean(keyStart + "isNetworkShare", m_bNetworkShare );
            if( m_bNetworkShare )
            {
                bundle.putString(keyStart+"ipAddress", m_NetworkShareInfo.m_ipAddress );
                bundle.putString(keyStart+"userName", m_NetworkShareInfo.m_Username );
                bundle.putString(keyStart+"pwd", SlideShowBaseApplication.m_StringEncryptionHelper.Encrypt( m_NetworkShareInfo.m_Password ) );
            }

            if( m_SubCategories != null )
            {
                bundle.putInt( keyStart+"numSubCategories", m_SubCategories.size() );

                // Recurse for each sub category:
                for( int i=0; i<m_SubCategories.size(); i++ )
                {
                    // Child prefix is this keyStart plus "_sub_" plus this category's index, so
                    // child 0 of "main_2_" gets keys starting "main_2__sub_2_0_"; LoadFromBundle
                    // builds the same prefix and both sides must stay in step.
                    m_SubCategories.get(i).SaveToBundle( keyStart + "_sub_" + Integer.toString(categoryId), i, bundle);
                }
            }
            else
            {
                // An explicit zero lets the load side skip recursion rather than rely on the
                // missing-key default.
                bundle.putInt( keyStart+"numSubCategories", 0 );
            }
        }

        /**
         * Reverses SaveToBundle for the same listName and categoryId; existingNetworkShareInfo is
         * the parent's share info, or null at top level.
         */
        public void LoadFromBundle( String listName, int categoryId, Bundle bundle, NetworkShareInfo existingNetworkShareInfo )
        {
            String keyStart = new String(listName + "_" + Integer.toString(categoryId) + "_");

            m_CategoryName =  bundle.getString(keyStart+"catName");
            // A missing name yields a placeholder name, and no other key of this category is read.
            if( m_CategoryName ==null )
            {
                m_CategoryName = new String("Error reading category name");
            }
            else
            {

                int numFiles = bundle.getInt(keyStart + "numFiles", 0);

                m_Files = new ArrayList<EnabledFile>();

                for (int i = 0; i < numFiles; i++)
                {
                    EnabledFile file = new EnabledFile();
                    file.m_FileName = bundle.getString(keyStart+"fileName_" + Integer.toString(i));
                    if (file.m_FileName == null)
                    {
                        file.m_FileName = new String("Error reading file name");
                    }
                    file.m_Enabled = bundle.getBoolean(keyStart+"fileEnabled_" + Integer.toString(i), false);

                    m_Files.add(file);
                }

                m_bNetworkShare = bundle.getBoolean( keyStart + "isNetworkShare", false );
                // When the parent passed its share info, this category uses that same object and
                // ignores the credential keys stored under its own prefix.
                if( m_bNetworkShare )
                {
                    // If we have existing network information then re-use it, otherwise create new:
                    if( existingNetworkShareInfo != null )
                    {
                        // Re-use existing network object:
                        m_NetworkShareInfo = existingNetworkShareInfo;
                    }
                    else
                    {
                        m_NetworkShareInfo = new NetworkShareInfo();
                        m_NetworkShareInfo.m_ipAddress = bundle.getString(keyStart+"ipAddress");
                        m_NetworkShareInfo.m_Username = bundle.getString(keyStart+"userName");
                        m_NetworkShareInfo.m_Password = SlideShowBaseApplication.m_StringEncryptionHelper.Decrypt( bundle.getString(keyStart+"pwd"));
                    }
                }

                // With zero children m_SubCategories keeps its null initial value, which every
                // recursive method checks for.
                int numSubCategories = bundle.getInt( keyStart+"numSubCategories", 0 );

                // Recurse to do sub-list:
                if( numSubCategories != 0 )
                {
                    m_SubCategories = new ArrayList<Category>();

                    for( int i=0; i<numSubCategories; i++ )
                    {
                        Category subCategory = new Category();

                        // Passes this category's share info down, so a whole network subtree ends
                        // up sharing one NetworkShareInfo object; under a local parent it is null
                        // and the child reads its own keys.
                        subCategory.LoadFromBundle( keyStart+"_sub_"+Integer.toString( categoryId ), i, bundle, m_NetworkShareInfo );

                        m_SubCategories.add( subCategory );
                    }
                }
            }
        }

        /**
         * Uses exactly the key layout of SaveToBundle; it only stages values on the editor, and
         * they persist once the caller commits or applies it.
         */
        public void SaveToPreferences( String listName, int categoryId, SharedPreferences.Editor editor )
        {
            String keyStart = new String(listName + "_" + Integer.toString(categoryId) + "_");

            editor.putString(keyStart + "catName", m_CategoryName);
            editor.putInt(keyStart + "numFiles", m_Files.size());

            for( int i=0; i<m_Files.size(); i++ )
            {
                editor.putString(   keyStart+"fileName_"+Integer.toString(i), m_Files.get(i).m_FileName );
                editor.putBoolean(  keyStart+"fileEnabled_"+Integer.toString(i), m_Files.get(i).m_Enabled );
            }

            editor.putBoolean(keyStart + "isNetworkShare", m_bNetworkShare );
            if( m_bNetworkShare )
            {
                editor.putString(keyStart + "ipAddress", m_NetworkShareInfo.m_ipAddress);
                editor.putString(keyStart + "userName", m_NetworkShareInfo.m_Username);
                editor.putString(keyStart + "pwd", SlideShowBaseApplication.m_StringEncryptionHelper.Encrypt(m_NetworkShareInfo.m_Password));
            }

            if( m_SubCategories != null )
            {
                editor.putInt( keyStart+"numSubCategories", m_SubCategories.size() );

                // Recurse for each sub category:
                for( int i=0; i<m_SubCategories.size(); i++ )
                {
                    m_SubCategories.get(i).SaveToPreferences(keyStart + "_sub_" + Integer.toString(categoryId), i, editor);
                }
            }
            else
            {
                editor.putInt( keyStart+"numSubCategories", 0 );
            }

        }

        /**
         * Unlike LoadFromBundle, a missing name does not stop reading: defaults are given straight
         * to getString, and missing credentials come back as empty strings.
         */
        public void LoadFromSettings( String listName, int categoryId, SharedPreferences settings, NetworkShareInfo existingNetworkShareInfo )
        {
            String keyStart = new String(listName + "_" + Integer.toString(categoryId) + "_");

            m_CategoryName = settings.getString(keyStart + "catName", new String("Error reading category name"));

            int numFiles = settings.getInt(keyStart + "numFiles", 0);

            m_Files = new ArrayList<EnabledFile>();

            for (int i = 0; i < numFiles; i++)
            {
                EnabledFile file = new EnabledFile();
                file.m_FileName = settings.getString(keyStart+"fileName_" + Integer.toString(i), new String("Error reading file name"));
                file.m_Enabled = settings.getBoolean(keyStart+"fileEnabled_" + Integer.toString(i), false);

                m_Files.add(file);
            }

            m_bNetworkShare = settings.getBoolean( keyStart + "isNetworkShare", false );
            if( m_bNetworkShare )
            {
                // If we have existing network information then re-use it, otherwise create new:
                if( existingNetworkShareInfo != null )
                {
                    // Re-use existing network object:
                    m_NetworkShareInfo = existingNetworkShareInfo;
                }
                else
                {
                    m_NetworkShareInfo = new NetworkShareInfo();
                    m_NetworkShareInfo.m_ipAddress = settings.getString(keyStart+"ipAddress", "");
                    m_NetworkShareInfo.m_Username = settings.getString(keyStart+"userName", "");
                    m_NetworkShareInfo.m_Password = SlideShowBaseApplication.m_StringEncryptionHelper.Decrypt(settings.getString(keyStart+"pwd", ""));
                }
            }

            int numSubCategories = settings.getInt( keyStart+"numSubCategories", 0 );

            // Recurse to do sub-list:
            if( numSubCategories != 0 )
            {
                m_SubCategories = new ArrayList<Category>();

                for( int i=0; i<numSubCategories; i++ )
                {
                    Category subCategory = new Category();

                    // Same child prefix as SaveToPreferences, with this category's share info
                    // passed down as in LoadFromBundle.
                    subCategory.LoadFromSettings(keyStart+"_sub_"+Integer.toString( categoryId ), i, settings, m_NetworkShareInfo );

                    m_SubCategories.add( subCategory );
                }
            }
        }

        /**
         * Appends without clearing, so the caller owns emptying the list; each enabled file
         * becomes an entry carrying this category's network flag and, for a share, a reference to
         * the same NetworkShareInfo object.
         */
        public void ExtractIntoFileList( FlatFileList fileList )
        {
            for( int i=0; i<m_Files.size(); i++ )
            {
                // Process each file in turn if enabled:
                if( m_Files.get(i).m_Enabled )
                {
                    FlatFileList.FileEntry entry = new FlatFileList.FileEntry();

                    entry.m_FileName = m_Files.get(i).m_FileName;
                    entry.m_NetworkedFile = m_bNetworkShare;
                    if( m_bNetworkShare )
                    {
                        entry.m_NetworkShareInfo = m_NetworkShareInfo;
                    }

                    fileList.m_TheList.add( entry );
                }
            }

            if( m_SubCategories != null )
            {
                // Recurse for Sub Categories:
                for( int i=0; i<m_SubCategories.size(); i++ )
                {
                    m_SubCategories.get(i).ExtractIntoFileList(fileList);
                }
            }
        }

        /**
         * Depth-first search by exact full path; returns the first match, this level before any
         * child, or null. fileName must be non-null because equals is called on it.
         */
        public EnabledFile findFile( String fileName )
        {
            EnabledFile returnedFile;

            // Any on this level:
            for( int i=0; i<m_Files.size(); i++ )
            {
                if( fileName.equals( m_Files.get(i).m_FileName ) )
                {
                    returnedFile = m_Files.get(i);
                    return returnedFile;
                }
            }

            // Otherwise recurse into sub-categories:
            if( m_SubCategories != null )
            {
                for( int i=0; i< m_SubCategories.size(); i++ )
                {
                     returnedFile = m_SubCategories.get(i).findFile( fileName );
                    if( returnedFile != null )
                    {
                        return returnedFile;
                    }
                }
            }

            return null;
        }

        /**
         * Counts every file in the subtree whether enabled or not, unlike GetNumSelectedImages.
         */
        public int GetFileCount()
        {
            int fileCount = m_Files.size();

            // Recurse into sub-categories:
            if( m_SubCategories != null )
            {
                for( int i=0; i< m_SubCategories.size(); i++ )
                {
                    fileCount+= m_SubCategories.get(i).GetFileCount();
                }
            }

            return fileCount;
        }

        /**
         * Copies selection flags from sourceCat onto the files here; a file absent from the source
         * keeps its own flag.
         */
        public void SyncEnabledFiles( Category sourceCat )
        {
            // Sync all files on this level:
            for( int i=0; i< m_Files.size(); i++ )
            {
                // findFile searches the source's whole subtree, so a path still matches even if it
                // sits at a different depth in the source.
                EnabledFile foundFile = sourceCat.findFile( m_Files.get(i).m_FileName );
                if( foundFile!=null )
                {
                    // If the file exists in the source then sync it's enabled status:
                    m_Files.get(i).m_Enabled = foundFile.m_Enabled;
                }
            }

            // Recurse into sub-categories:
            if( m_SubCategories != null )
            {
                for( int i=0; i< m_SubCategories.size(); i++ )
                {
                    // Check that we have a matching category:
                    Category subSourceCat = sourceCat.findSubCategory( m_SubCategories.get(i).m_CategoryName );
                    if( subSourceCat != null )
                    {
                        // Sync from it:
                        m_SubCategories.get(i).SyncEnabledFiles(subSourceCat);
                    }
                }
            }
        }

        /**
         * Searches direct children only and returns the first exact name match; every child name
         * must be non-null.
         */
        private Category findSubCategory( String catName )
        {
            if( m_SubCategories != null )
            {
                for( int i=0; i<m_SubCategories.size(); i++ )
                {
                    if( m_SubCategories.get(i).m_CategoryName.equals(catName) )
                    {
                        return m_SubCategories.get(i);
                    }
                }
            }

            return null;
        }

    }

    //
    // Variables
    //

    public ArrayList<Category> m_TheList;

    //
    // Methods
    //

    public void CreateFromSystem( Context context, Boolean defaultEnabledStatus )
    {
        m_TheList = new ArrayList<Category>();

        int image_column_index;
        int i;

        String[] columnsToDisplay = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

        // content:// style URI for the "primary" external storage volume
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // must include external storage permission
        try (Cursor cursor = context.getContentResolver().query(images, columnsToDisplay, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
        {
            if (cursor != null)
            {
                image_column_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int count = cursor.getCount();

                for (i = 0; i < count; i++)
                {
                    cursor.moveToPosition(i);
                    cursor.getInt(image_column_index);
                    int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String imgSourcePath = cursor.getString(dataColumnIndex);

                    int bucketColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                    String bucketName = cursor.getString(bucketColumnIndex);

                    // AddItem looks the bucket up linearly, so rows sharing a bucket name always
                    // join the same category.
                    AddItem(bucketName, imgSourcePath, defaultEnabledStatus);
                }
            }
        }
        catch( RuntimeException e )
        {
            Log.i( "slideshow5000", "CategorizedPlaylist::CreateFromSystem: exception when reading from mediastore for images, no permission to read from external storage?" );
        }
    }

    /**
     * Appends the path to the category named by the bucket, creating it at the end of the list on
     * first use. Example: rows ("Camera", "/a.jpg"), ("Camera", "/b.jpg"), ("Download", "/c.jpg")
     * give two categories holding two and one files.
     */
    private void AddItem( String category, String path, Boolean defaultEnabledStatus )
    {
        Category categoryPtr = FindCategory( category );

        if( categoryPtr== null )
        {
            categoryPtr = new Category();
            categoryPtr.m_CategoryName = new String(category);
            categoryPtr.m_Files = new ArrayList<EnabledFile>();

            m_TheList.add(categoryPtr);
        }

        EnabledFile enabledFile = new EnabledFile();
        enabledFile.m_FileName = new String( path );
        enabledFile.m_Enabled = defaultEnabledStatus;

        categoryPtr.m_Files.add( enabledFile );
    }

    /**
     * Case-sensitive exact match among top-level categories only; returns the first match or null.
     */
    public Category FindCategory( String category )
    {
        for( int i=0; i<m_TheList.size(); i++ )
        {
            if( m_TheList.get(i).m_CategoryName.equals(category) )
            {
                return m_TheList.get(i);
            }
        }

        return null;
    }

    /**
     * Writes the category count under listName + "_numCategories", then each category under its
     * index; the elapsed time is logged in seconds.
     */
    public void SaveToBundle( String listName, Bundle bundle )
    {
        long startTime = System.currentTimeMillis();

        bundle.putInt( listName + "_numCategories", m_TheList.size() );

        for( int i=0; i<m_TheList.size(); i++ )
        {
            m_TheList.get(i).SaveToBundle( listName, i, bundle );
        }

        long now = System.currentTimeMillis();
        double elapsed = (now - startTime)/1000.0;
        Log.i( Category.TAG,"Saving categorised list to bundle took: " + Double.toString( elapsed ) );
    }

    /**
     * Replaces the list; passing null lets each top-level network category read its own
     * credentials.
     */
    public void LoadFromBundle( String listName, Bundle bundle )
    {
        long startTime = System.currentTimeMillis();

        m_TheList = new ArrayList<Category>();

        int numCategories = bundle.getInt( listName + "_numCategories", 0 );
        for( int i=0; i<numCategories; i++ )
        {
            Category cat = new Category();
            cat.LoadFromBundle( listName, i, bundle, null );
            m_TheList.add(cat);
        }

        long now = System.currentTimeMillis();
        double elapsed = (now - startTime)/1000.0;
        Log.i( Category.TAG,"Loading categorised list from bundle took: " + Double.toString( elapsed ) );
    }

    /**
     * Preferences counterpart of SaveToBundle with the same keys; the caller commits the editor.
     */
    public void SaveToPreferences( String listName, SharedPreferences.Editor editor )
    {
        long startTime = System.currentTimeMillis();

        editor.putInt( listName + "_numCategories", m_TheList.size() );

        for( int i=0; i<m_TheList.size(); i++ )
        {
            m_TheList.get(i).SaveToPreferences(listName, i, editor);
        }

        long now = System.currentTimeMillis();
        double elapsed = (now - startTime)/1000.0;
        Log.i( Category.TAG,"Saving categorised list to preferences took: " + Double.toString(elapsed) );
    }

    /**
     * Preferences counterpart of LoadFromBundle; a missing count yields an empty list.
     */
    public void LoadFromPreferences( String listName, SharedPreferences settings )
    {
        long startTime = System.currentTimeMillis();

        m_TheList = new ArrayList<Category>();

        int numCategories = settings.getInt( listName + "_numCategories", 0 );
        for( int i=0; i<numCategories; i++ )
        {
            Category cat = new Category();
            cat.LoadFromSettings( listName, i, settings, null );
            m_TheList.add(cat);
        }

        long now = System.currentTimeMillis();
        double elapsed = (now - startTime)/1000.0;
        Log.i( Category.TAG,"Loading categorised list from prefs took: " + Double.toString(elapsed) );
    }

    /**
     * After this call, local categories no longer found in the MediaStore are gone, new images
     * start disabled, and network categories from the old list follow the local ones.
     */
    public void SynchroniseLocalFiles( Context context )
    {
        CategorizedPlayList tmpList = new CategorizedPlayList();
        // Built with every file disabled, so only files found in the old list can come out
        // enabled.
        tmpList.CreateFromSystem( context, false );

        // Build the list afresh from the media store and carry over the "enabled"
        // status of every file that was already known in the existing list.

        for( int i=0; i<tmpList.m_TheList.size(); i++ )
        {
            // Old and new categories are paired only by name.
            Category cat = FindCategory( tmpList.m_TheList.get(i).m_CategoryName );
            if( cat != null )
            {
                // Category exists in old list...

                // Sync all files in new category from old category:
                Category newcat = tmpList.m_TheList.get(i);
                for( int j=0; j< newcat.m_Files.size(); j++ )
                {
                    EnabledFile newEnabledFile = newcat.m_Files.get(j);
                    // findFile also searches the old category's sub-categories.
                    EnabledFile oldEnabledFile = cat.findFile(newEnabledFile.m_FileName);
                    if( oldEnabledFile != null )
                    {
                        // Sync the new file's enabled status from the existing file:
                        newEnabledFile.m_Enabled = oldEnabledFile.m_Enabled;
                    }
                }
            }
        }

        // Re-add any network shares from the old list.
        for( int i=0; i< m_TheList.size(); i++ )
        {
            Category cat = m_TheList.get(i);

            if( cat.m_bNetworkShare )
            {
                // Just directly add it, re-using the existing object:
                tmpList.m_TheList.add( cat );
            }
        }

        // Replace the main list with the synchronised one:
        m_TheList = tmpList.m_TheList;
    }

    /**
     * Clears the target first, then flattens each top-level category in list order.
     */
    public void ExtractIntoFileList( FlatFileList fileList )
    {
        fileList.m_TheList.clear();

        for( int i=0; i<m_TheList.size(); i++ )
        {
            m_TheList.get(i).ExtractIntoFileList( fileList );
        }
    }

    /**
     * Follows a name path from the top level down. Example: ["Holiday", "Beach"] finds top-level
     * "Holiday", then its direct child "Beach"; an empty path or any missing step gives null.
     */
    public Category FindCategory( ArrayList<String>m_AlbumName )
    {
        Category currentNode;

        if( m_AlbumName.size() == 0 )
        {
            currentNode = null;
        }
        else
        {
            currentNode = FindCategory( m_AlbumName.get(0) );
            for( int i=1; currentNode != null && i<m_AlbumName.size(); i++ )
            {
                currentNode = currentNode.findSubCategory( m_AlbumName.get(i) );
            }
        }

        return currentNode;
    }
}
