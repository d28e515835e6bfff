package de.bravania.shared.db.file;

import de.bravania.shared.db.file.metadata.Metadata;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Properties are set by chained calls that each return the builder, and build() produces the
 * DatabaseFile. init() returns nothing and so stands outside the chain. Every chained call
 * declares the checked DatabaseFileException, so a chain must sit in a try block or a method that
 * declares it. Content can come from a String, File, Path, InputStream or byte array. The deletion
 * time can be given as an absolute LocalDateTime or Date, as a Duration, or as a long.
 * autoDeleteIn(long) takes no unit, unlike the overload with a TimeUnit. autoDelete() takes no
 * time at all. The boolean enableCompression and enableVersionControl overloads can also switch a
 * flag off, while the no-argument forms take none.
 */
public interface DatabaseFileBuilder {

  // PRIMARY
  public void init() throws DatabaseFileException;
  
  
  // BUILDER

  /** Assigns the data of the given contents to the file.
   * @throws DatabaseFileException */
  public DatabaseFileBuilder from(final String contents) throws DatabaseFileException;

  /** Assigns the data of the given file to the
   * dmsfile.
   * @throws DatabaseFileException */
  public DatabaseFileBuilder from(final File file) throws DatabaseFileException;
  
  /** Assigns the data of the given Path to the
   * dmsfile.
   * @throws DatabaseFileException */
  public DatabaseFileBuilder from(final Path path) throws DatabaseFileException;

  /** Assigns the data of the given stream to the
   * dmsfile.
   * @throws DatabaseFileException */
  public DatabaseFileBuilder from(final InputStream inputStream) throws DatabaseFileException;
  
  /** Assigns the data of the given byte array to the
   * dmsfile.
   * @throws DatabaseFileException */
  public DatabaseFileBuilder from(final byte[] contents) throws DatabaseFileException;

  /** Gives this file a name. */
  public DatabaseFileBuilder setName(final String name) throws DatabaseFileException;

  /** Sets the mediatype of this file, preferably to one of the
   * {@link MediaTypes} constants. */
  public DatabaseFileBuilder setMediaType(final String mediaType) throws DatabaseFileException;

  /** Sets the company code of this file */
  public DatabaseFileBuilder setCompanyCode(final int companyCode) throws DatabaseFileException;

  /** Set the original userID who created the file */
  public DatabaseFileBuilder setCreateBy(final int createBy) throws DatabaseFileException;

  /** Sets the compression flag, i.e. whether the database 
   * engine will compress the file */
  public DatabaseFileBuilder enableCompression(final boolean enable) throws DatabaseFileException;
  
  /** Sets the compression flag, i.e. whether the database 
   * engine will compress the file */
  public DatabaseFileBuilder enableCompression() throws DatabaseFileException;
  
  /** Sets the versioning flag, i.e. whether the database 
   * engine will keep old versions of a file */
  public DatabaseFileBuilder enableVersionControl(final boolean enable) throws DatabaseFileException;
  
  /** Sets the versioning flag, i.e. whether the database 
   * engine will keep old versions of a file */
  public DatabaseFileBuilder enableVersionControl() throws DatabaseFileException;
  
  /** Sets the file creation time based on the passed
   * {@link LocalDateTime} object. */
  public DatabaseFileBuilder setFileCreationTime(final LocalDateTime fileCreationTime) throws DatabaseFileException;
  
  /** Sets the file creation time based on the passed
   * {@link Date} object. */
  public DatabaseFileBuilder setFileCreationTime(final Date fileCreationTime) throws DatabaseFileException;
  
  /** Sets the auto delete time to the given local date. */
  public DatabaseFileBuilder autoDeleteTime(final LocalDateTime autoDeleteTime) throws DatabaseFileException;

  /** Sets the auto delete time to the given duration from now. */
  public DatabaseFileBuilder autoDeleteIn(final Duration duration) throws DatabaseFileException;

  /** Sets the auto delete time to the given duration from now. */
  public DatabaseFileBuilder autoDeleteIn(final long duration) throws DatabaseFileException;

  /** Sets the auto delete time to the given duration with the specified unit 
   * from now. */
  public DatabaseFileBuilder autoDeleteIn(final long duration, final TimeUnit unit) throws DatabaseFileException;

  /** Configures automatic deletion for this file. */
  public DatabaseFileBuilder autoDelete() throws DatabaseFileException;
  
  /**  Sets the time after which this file will be deleted automatically.
   * @param autoDeleteTime Last point in time when this file is allowed to exist in the DMS */
  public DatabaseFileBuilder autoDeleteTime(final Date autoDeleteTime) throws DatabaseFileException;  
  
  
  /** Sets the given metadata for this file, 
   * this is the equivalent of a "database table row" */
  public DatabaseFileBuilder withMetadata(final Metadata metadata) throws DatabaseFileException;

  
  /** Builds the dms file object that can be used further. Before
   * calling this function, make sure to assign all properties via the
   * builder interface
   * @throws DatabaseFileException */
  public DatabaseFile build() throws DatabaseFileException;

  
  /**
   * Media type strings for setMediaType. These are compared as exact strings, so text/xml and
   * application/xml, or text/json and application/json, are different values even though they name
   * the same format.
   */
  public final static class MediaTypes {
    public final static String TEXT_PLAIN = "text/plain";
    public final static String TEXT_CSV = "text/csv";
    public final static String TEXT_XML = "text/xml";
    public final static String TEXT_JSON = "text/json";

    public final static String APPLICATION_PDF = "application/pdf";
    public final static String APPLICATION_ZIP = "application/zip";
    public final static String APPLICATION_XML = "application/xml";
    /**
     * The "x-" prefix marks a media type that is not registered under the standard tree.
     */
    public final static String APPLICATION_7Z = "application/x-7z-compressed";
    public final static String APPLICATION_BZIP2 = "application/x-bzip2";
    public final static String APPLICATION_JSON = "application/json";
  }

}
