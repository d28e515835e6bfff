package de.bravania.shared.db.file;

import de.bravania.shared.db.file.metadata.Metadata;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A stored file with its properties, content access and changes. getSize is the size on disk and
 * getDBSize the stored size; the two may differ when compression is enabled. The three auto-delete
 * updates take either an absolute Date or a span from now, and all expect a future time; nothing
 * in this interface enforces that. Unlike the content and delete methods, those updates and
 * markForCleanup declare no DatabaseFileException. Both updateFile overloads replace the content
 * and every listed property at once, so any value not meant to change must be passed again. The
 * stream overload also needs inputSize for the length. The stream from getInputStream belongs to
 * the caller and must be closed.
 */
public interface DatabaseFile {

  /** Returns the ID that has been set for this filehandle */
  public int getId();

  /** Returns the plugin that has been set for this filehandle */
  public String getPlugin();

  /** Returns the company code, since every database file can be assigned to a company */
  public int getCompanyCode();


  /** Returns the actual disk size of the file */
  public long getSize();

  /** Returns the compressed/database stored size of the file */
  public long getDBSize();
  
  /** Returns the filename of this file handle */
  public String getName();
  
  /** Returns the media type information for this file handle */
  public String getMediaType();

  /** Returns the ID of the user who created the file */
  public int getCreateBy();

  /** Returns the time when the file was *originally* created,
   * as opposed to {@link #getFileModificationTime()} which
   * returns the last time the data inside was edited. */
  public Date getFileCreationTime();
  
  /** Returns the time when this DB entry was added to the DB */
  public Date getCreateTime();
  
  /** It returns the last change time */
  public Date getChangeTime();
  
  /** It returns the last access time */
  public Date getLastAccessTime();

  /** Returns the lastChangeBy associated with this file */
  public int getChangeBy();

  /** Returns the time when the contents of this file were last
   * edited. */
  public Date getFileModificationTime();

  /** Returns whether or not compression is enabled for this file */
  public boolean isCompressionEnabled();

  /** Returns whether or not versioning/versioning control is enabled for this file */
  public boolean isVersionControlEnabled();

  /** Returns the point in time when the file will be deleted during DB Cleanup */
  public Date getAutoDeleteTime();
  

  // OTHER FUNCTIONS
  /** It returns the underlying metadata (if any was found/set at creation) */
  public Metadata getMetadata();
  
  /** Sets the new autodelete time after which this file shall be deleted, this 
   * should always be a time in the future and not in the past.
   * !!Make sure the value you're passing is correct!!
   * @param autoDeleteTime
   */
  public void updateAutoDeleteTime(final Date autoDeleteTime);
  
  /** Sets the new autodelete time after which this file shall be deleted, this 
   * should always be a time in the future and not in the past. 
   * !!Make sure the value you're passing is correct!!
   * @param duration
   * @param unit
   */
  public void updateAutoDeleteIn(final long duration, final TimeUnit unit);
  
  /** Sets the new autodelete time after which this file shall be deleted, this 
   * should always be a time in the future and not in the past. 
   * !!Make sure the value you're passing is correct!!
   * @param duration
   */
  public void updateAutoDeleteIn(final Duration duration);
  
  /** Flags this file as to be found during a cleanup */
  public void markForCleanup();
  
  /** set the isArchive flag for this file */
  public void setArchiveFlag() throws DatabaseFileException;
  

  // CREATION
  /** Updates this database file and sets all properties to what is passed
   * as a parameter. It replaces the old file contents with the new ones. 
   * For building a file in steps, have a look
   * at {@link DatabaseFileBuilder} */
  public void updateFile(final File file,
      final String filename, final String mediaType, 
      final int companyCode, final Date fileCreationTime, 
      final boolean allowCompression, final Date autoDeleteTime) throws DatabaseFileException;
  
  
  /** Updates this database file with the given contents and properties. */
  public void updateFile(final InputStream inputStream,
      long inputSize, final String filename,
      final String mediaType, final int companyCode,
      final Date fileCreationTime, final boolean allowCompression, final Date autoDeleteTime) throws DatabaseFileException;


  /** Downloads this file's contents to the specified file. */
  public void downloadToFile(final File destinationFile) throws DatabaseFileException;
  
  /** Downloads this file's contents to the specified path. */
  public void downloadToFile(final Path destinationPath) throws DatabaseFileException;

  /** Opens a new InputStream for read access.
   * The stream has to be closed as soon as possible to free
   * any open resources */
  public InputStream getInputStream() throws DatabaseFileException;


  // DELETION
  public void delete() throws DatabaseFileException;

}
