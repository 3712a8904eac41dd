/*
 * Maps a path inside the user's files directory onto a separately named backing file that the
 * storage index records. Both constructors throw SecurityException for paths outside the files
 * directory, then look the path up in the index. resolveCachePath caches the backing path and its
 * modification time. exists() trusts that cache only while the backing file still has that time;
 * otherwise it asks the index again. An index entry with no filename behaves as a directory: it
 * exists, is readable and writable, and reports zero length and time.
 */
package ch.soltelin.sense.android.core.service.context;

import ch.soltelin.sense.DatabaseStorageIndex;
import ch.soltelin.sense.StringUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class File extends java.io.File
{
    /**
     * Storage index taken from the context. Several methods also use it as the lock around their
     * index calls, so it is shared with every other instance built from the same context.
     */
    private final StorageIndex cachePathCache;
    private final SenseContext senseContext;
    /**
     * Absolute path of the backing file, or null until resolveCachePath finds an entry with a
     * filename. Several methods clear it to force a new lookup.
     */
    private String cachedPath = null;
    /**
     * lastModified of the backing file at the moment it was resolved. exists() compares against it
     * to notice a backing file that has changed since then.
     */
    private long cachedModified = 0;
    /**
     * True when the index has an entry for this path but that entry has no filename. Methods below
     * treat such an entry as a directory.
     */
    private boolean noLocalCopy = false;

    public File(String path, SenseContext context)
    {
        super(path);
        this.cachePathCache = context.getStorageIndex();
        this.senseContext = context;
        checkAccess();
        resolveCachePath();
    }

    public File(java.io.File dir, String name, SenseContext context)
    {
        super(dir, name);
        this.cachePathCache = context.getStorageIndex();
        this.senseContext = context;
        checkAccess();
        resolveCachePath();
    }


    /**
     * Returns the cached path at once if it is set. Otherwise there are three outcomes. With no
     * entry the result is null and noLocalCopy is false. With an entry that has no filename the
     * result is null and noLocalCopy is true. With a filename the result is filesDir, a separator
     * and the filename, for example /data/app/files plus "x7" gives /data/app/files/x7.
     */
    private String resolveCachePath()
    {
        if (this.cachedPath != null) return this.cachedPath;
        synchronized (this.cachePathCache)
        {
            DatabaseStorageIndex.FileEntry f = this.cachePathCache.getFile(this);
            if (f != null)
            {
                if (f.getFilename() == null)
                {
                    this.noLocalCopy = true;
                    return null;
                }
                else
                {
                    this.noLocalCopy = false;
                    this.cachedPath = this.senseContext.getFilesDir() + File.separator + f.getFilename();
                    // The time recorded here is what exists() checks later. A write to the backing
                    // file changes it, which makes the next exists() call ask the index again.
                    this.cachedModified = new java.io.File(this.cachedPath).lastModified();
                    return this.cachedPath;
                }
            }
            else
            {
                this.noLocalCopy = false;
                return null;
            }
        }
    }


    /**
     * Passes when the normalized absolute path lies under either the plain or the canonical files
     * path. The root itself also passes, because both sides then end in the same separator. An
     * IOException from the canonical lookup is reported as the same SecurityException.
     */
    private void checkAccess()
    {
        try
        {
            // The separator keeps a sibling directory whose name begins with the same name out.
            if (!(FilenameUtils.normalize(this.getAbsolutePath()) + File.separator).startsWith(
                    FilenameUtils.normalize(this.senseContext.getFilesPath()) + File.separator)
                    && !(FilenameUtils.normalize(this.getAbsolutePath()) + File.separator).startsWith(FilenameUtils.normalize(
                            this.senseContext.getCanonicalFilesPath()) + File.separator))
                throw new SecurityException("access denied: " + this.getPath() + " not in user directory");
        } catch (IOException e)
        {
            throw new SecurityException("access denied: " + this.getPath() + " not in user directory");
        }

    }


    private java.io.File getRootDirectory()
    {
        return new java.io.File(FilenameUtils.normalize(this.senseContext.getFilesPath()));
    }


    /**
     * The files root is never looked up in the index. Methods that find it here use the real
     * directory on disk instead.
     */
    private boolean isRootDirectory()
    {
        return FilenameUtils.normalize(this.getAbsolutePath()).equals(
                FilenameUtils.normalize(this.senseContext.getFilesPath()));
    }


    @Override
    public boolean canExecute()
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public boolean canRead()
    {
        // Access is checked again on every call. A missing path gives false and the root or a
        // directory entry gives true; otherwise the backing file's own permission is reported.
        this.checkAccess();
        if (!this.exists()) return false;
        else if (this.isRootDirectory() || this.noLocalCopy) return true;
        return new java.io.File(resolveCachePath()).canRead();
    }


    @Override
    public boolean canWrite()
    {
        this.checkAccess();
        if (!this.exists()) return false;
        else if (this.isRootDirectory() || this.noLocalCopy) return true;
        return new java.io.File(resolveCachePath()).canWrite();
    }


    @Override
    public int compareTo(java.io.File another)
    {
        // Orders by the absolute path string only, so the context and the backing file play no
        // part.
        return this.getAbsolutePath().compareTo(another.getAbsolutePath());
    }


    @Override
    public boolean createNewFile() throws IOException
    {
        // The entry is registered in the index first, and only then is the backing path resolved
        // and an empty file created there. The result is false when the index refuses, when the
        // entry has no filename, or when the backing file already exists.
        if (StringUtils.isInvalidFileName(this.getName())) throw new IOException("open failed: EINVAL (Invalid argument)");
        else if (this.exists()) return false;
        else
        {
            synchronized (this.cachePathCache)
            {
                if (!this.cachePathCache.createNewFile(this)) return false;
                else
                {
                    String path = this.resolveCachePath();
                    try
                    {
                        if (path == null || !new java.io.File(path).createNewFile()) return false;
                        else
                            return true;
                    } catch (IOException e)
                    {
                        throw e;
                    }
                }
            }
        }
    }


    @Override
    public boolean exists()
    {
        // If the cached backing file is gone or its time differs from cachedModified, the cache is
        // cleared. resolveCachePath then queries the index again and records a fresh time.
        if (this.isRootDirectory()) return this.getRootDirectory().exists();
        else if (this.cachedPath != null)
        {
            java.io.File f = new java.io.File(this.cachedPath);
            if (f.exists() && f.lastModified() == this.cachedModified) return true;
            else
            {
                this.cachedPath = null;
                this.cachedModified = 0;
            }
        }
        this.resolveCachePath();
        if (this.noLocalCopy) return true;
        else if (this.cachedPath == null) return false;
        else
            return true;
    }


    @Override
    public boolean delete()
    {
        // The root is removed as a real directory, bypassing the index.
        if (this.isRootDirectory()) return this.getRootDirectory().delete();

        synchronized (this.cachePathCache)
        {
            if (!this.exists()) return false;
            else
            {
                // The backing path is fetched before the index entry is removed, because
                // afterwards the lookup could no longer find it. A directory entry has a null
                // path, so it counts as deleted once the index removes it.
                String path = this.resolveCachePath();
                if (!this.cachePathCache.delete(this)) return false;
                else
                {
                    this.cachedPath = null;
                    if (path == null) return true;
                    else
                        return new java.io.File(path).delete();
                }
            }
        }
    }


    @Override
    public void deleteOnExit()
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public boolean equals(Object o)
    {
        // Compares normalized paths as given, so "a/./b" and "a/b" are equal. A plain java.io.File
        // is never equal to one of these.
        if (!(o instanceof File)) return false;
        else
            return FilenameUtils.normalize(this.getPath()).equals(FilenameUtils.normalize(((File) o).getPath()));
    }


    @Override
    public java.io.File getAbsoluteFile()
    {
        // The result is wrapped again with the same context, so the access check runs for the
        // absolute path.
        return new File(this.getAbsolutePath(), this.senseContext);
    }


    @Override
    public String getAbsolutePath()
    {
        return super.getAbsolutePath();
    }


    @Override
    public File getCanonicalFile() throws IOException
    {
        return new File(this.getCanonicalPath(), this.senseContext);
    }


    @Override
    public String getCanonicalPath() throws IOException
    {
        // Resolves the visible path through the real file system, not the backing file.
        return new java.io.File(this.getAbsolutePath()).getCanonicalPath();
    }


    @Override
    public String getName()
    {
        return super.getName();
    }


    @Override
    public String getParent()
    {
        return super.getParent();
    }


    @Override
    public File getParentFile()
    {
        // The constructor checks access on the parent, so the parent of the files root throws
        // SecurityException.
        return new File(this.getParent(), this.senseContext);
    }


    @Override
    public String getPath()
    {
        return super.getPath();
    }


    @Override
    public long getFreeSpace()
    {
        // Space figures describe the volume holding the files root. They are 0 when this path does
        // not exist.
        if (!this.exists()) return 0;
        else
            return this.getRootDirectory().getFreeSpace();
    }


    @Override
    public long getTotalSpace()
    {
        if (!this.exists()) return 0;
        else
            return this.getRootDirectory().getTotalSpace();
    }


    @Override
    public long getUsableSpace()
    {
        if (!this.exists()) return 0;
        else
            return this.getRootDirectory().getUsableSpace();
    }


    @Override
    public int hashCode()
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public boolean isAbsolute()
    {
        return super.isAbsolute();
    }


    @Override
    public boolean isDirectory()
    {
        // Apart from the root, only index entries without a filename count as directories. Entries
        // with a backing file are never directories.
        if (this.isRootDirectory()) return this.getRootDirectory().isDirectory();
        else if (!this.exists()) return false;
        else if (this.noLocalCopy) return true;
        else
            return false;
    }


    @Override
	public boolean isFile()
	{
		return this.exists() && !this.isDirectory();
	}


    @Override
    public boolean isHidden()
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public long lastModified()
    {
        // A directory entry has no backing file, so its time is 0. Other entries report the
        // backing file's time.
        if (this.isRootDirectory()) return this.getRootDirectory().lastModified();
        else if (!this.exists()) return 0;
        else if (this.noLocalCopy) return 0;
        else
            return new java.io.File(this.resolveCachePath()).lastModified();
    }


    @Override
    public long length()
    {
        // The length is the backing file's size on disk, which for stream-written files is the
        // encrypted size.
        if (this.isRootDirectory()) return this.getRootDirectory().length();
        else if (!this.exists()) return 0;
        else if (this.noLocalCopy) return 0;
        else
            return new java.io.File(this.resolveCachePath()).length();
    }


    @Override
    public String[] list()
    {
        synchronized (this.cachePathCache)
        {
            // The names come from the index, read while holding the index lock.
            return this.cachePathCache.list(this);
        }
    }


    @Override
    public String[] list(FilenameFilter filter)
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public File[] listFiles()
    {
        return this.cachePathCache.listFiles(this);
    }


    @Override
    public File[] listFiles(FileFilter filter)
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public File[] listFiles(FilenameFilter filter)
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public boolean mkdir()
    {
        synchronized (this.cachePathCache)
        {
            // The root is the only directory created on disk. Any other path is recorded as a
            // directory in the index after the stale cached path is dropped.
            if (this.exists()) return false;
            else if (this.isRootDirectory())
                return this.getRootDirectory().mkdir();
            else
            {
                this.cachedPath = null;
                return this.cachePathCache.mkdir(this);
            }
        }
    }


    @Override
    public boolean mkdirs()
    {
        // Unlike mkdir, this runs without holding the index lock, and the root is passed to the
        // index like any other path.
        if (this.exists()) return false;
        else
        {
            this.cachedPath = null;
            return this.cachePathCache.mkdirs(this);
        }
    }


    @Override
    public boolean renameTo(java.io.File newPath)
    {
        // The root cannot be renamed. A null or out-of-directory destination is rejected before
        // the lock is taken.
        if (this.isRootDirectory()) throw new SecurityException("Impossible to rename " + this.getAbsolutePath());
        else if (newPath == null) throw new NullPointerException("Destination file is null");
        else if (!(FilenameUtils.normalize(newPath.getAbsolutePath()) + File.separator).startsWith(
                FilenameUtils.normalize(this.senseContext.getFilesPath()) + File.separator))
            throw new SecurityException("access denied: " + this.getPath() + " not in user directory");
        else
        {
            synchronized (this.cachePathCache)
            {
                if (newPath.exists()) return false;
                else if (!this.exists()) return false;
                else if (!this.cachePathCache.renameTo(this, newPath)) return false;
                else
                {
                    // Here exists() has just succeeded for a non-directory entry, so cachedPath is
                    // set. Moving the backing file's time one second ahead makes other instances
                    // that cached the old time fail their exists() check and ask the index again.
                    if (!this.noLocalCopy)
                        new java.io.File(this.cachedPath).setLastModified(System.currentTimeMillis() + 1000);
                    // This object still names the old path, so its cache is cleared for the next
                    // lookup.
                    this.cachedPath = null;
                    this.cachedModified = 0;
                    return true;
                }
            }
        }
    }


    @Override
    public boolean setExecutable(boolean executable, boolean ownerOnly)
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public boolean setExecutable(boolean executable)
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public boolean setLastModified(long time)
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public boolean setReadOnly()
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public boolean setReadable(boolean readable, boolean ownerOnly)
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public boolean setReadable(boolean readable)
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public boolean setWritable(boolean writable, boolean ownerOnly)
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public boolean setWritable(boolean writable)
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public String toString()
    {
        return super.toString();
    }


    @Override
    public URI toURI()
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }


    @Override
    public URL toURL() throws MalformedURLException
    {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    /**
     * The stream classes use this to open a file with the same context it was built with.
     */
    public SenseContext getSenseContext() 
    {
    	return this.senseContext;
    }

}
