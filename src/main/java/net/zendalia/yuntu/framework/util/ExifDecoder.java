/*
 * Reads an image file's metadata once, on construction, with the metadata-extractor library. It
 * then answers questions about orientation, GPS location, pixel size, camera make and model, and
 * timestamps. Read errors are swallowed and leave metadata null, which isValid reports. Every
 * getter first goes through hasExif and returns 0 or null when there is no EXIF data, no matching
 * directory or no tag. Timestamps come back as the raw tag strings.
 */
package net.zendalia.yuntu.framework.util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.io.File;
import java.io.IOException;

import net.zendalia.vl.VLDebug;

public class ExifDecoder {
	private String file;

	private Metadata metadata;

	public static ExifDecoder newInstance(String file) {
		return new ExifDecoder(file);
	}

	/**
	 * Decoding happens here, so the file is read once per instance and the getters only consult
	 * the stored metadata.
	 */
	private ExifDecoder(String file) {
		this.file = file;
		decode();
	}

	private void decode() {
		// A null path, or a file that cannot be read or processed, leaves metadata null, so
		// isValid returns false.
		if (file != null) {
			try {
				metadata = ImageMetadataReader.readMetadata(new File(file));
			} catch (ImageProcessingException e) {} catch (IOException e) {}
		}
	}

	public boolean isValid() {
		return (metadata != null);
	}

	/**
	 * True if either the IFD0 or the SubIFD directory exists; each getter still checks for its own
	 * directory, since only one of them may be present.
	 */
	public boolean hasExif() {
		if (metadata == null)
			return false;
		return (metadata.containsDirectory(ExifSubIFDDirectory.class) || metadata
				.containsDirectory(ExifIFD0Directory.class));
	}

	/**
	 * Returns 0 when the tag is missing or cannot be read as an int. The 0 to 9 range check is
	 * only passed to VLDebug.Assert, and the value is returned unchanged.
	 */
	public int getOrientation() {
		if (!hasExif())
			return 0;
		int rotateType = 0;
		ExifIFD0Directory directory = metadata.getDirectory(ExifIFD0Directory.class);

		if (directory == null) {
			return 0;
		}

		try {
			if (directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
				rotateType = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
			}
		} catch (MetadataException e) {
			e.printStackTrace();
		}
		boolean result = (rotateType >= 0 && rotateType <= 9);
		VLDebug.Assert(result);
		return rotateType;
	}

	/**
	 * Requires an EXIF directory as well as the GPS one, so a file with GPS data but no IFD0 or
	 * SubIFD directory yields null.
	 */
	public GeoLocation getGeoLocation() {
		if (!hasExif())
			return null;
		GpsDirectory directory = metadata.getDirectory(GpsDirectory.class);
		if (directory == null)
			return null;
		return directory.getGeoLocation();
	}

	/**
	 * Takes width and height from the SubIFD's EXIF image size tags, not from the pixels; 0 means
	 * the tag is missing or unreadable.
	 */
	public int getWidth() {
		if (!hasExif())
			return 0;
		ExifSubIFDDirectory directory = metadata.getDirectory(ExifSubIFDDirectory.class);

		if (directory == null) {
			return 0;
		}

		int width = 0;
		try {
			if (directory.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH)) {
				width = directory.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);
			}
		} catch (MetadataException e) {
			e.printStackTrace();
		}
		return width;
	}

	public int getHeight() {
		if (!hasExif())
			return 0;
		ExifSubIFDDirectory directory = metadata.getDirectory(ExifSubIFDDirectory.class);

		if (directory == null) {
			return 0;
		}

		int height = 0;
		try {
			if (directory.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT)) {
				height = directory.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);
			}
		} catch (MetadataException e) {
			e.printStackTrace();
		}
		return height;
	}

	public String getMake() {
		if (!hasExif())
			return null;
		ExifIFD0Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
		if (directory == null)
			return null;
		return directory.getString(ExifIFD0Directory.TAG_MAKE);
	}

	public String getModel() {
		if (!hasExif())
			return null;
		ExifIFD0Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
		if (directory == null)
			return null;
		return directory.getString(ExifIFD0Directory.TAG_MODEL);
	}

	/**
	 * Reads IFD0's DateTime tag, while the next two methods read the SubIFD's original and
	 * digitized times.
	 */
	public String getLastModifyTime() {
		if (!hasExif())
			return null;
		ExifIFD0Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
		if (directory == null)
			return null;
		return directory.getString(ExifIFD0Directory.TAG_DATETIME);

	}

	public String getDateTimeOriginal() {
		if (!hasExif())
			return null;
		ExifSubIFDDirectory directory = metadata.getDirectory(ExifSubIFDDirectory.class);
		if (directory == null)
			return null;
		return directory.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
	}

	public String getDateTimeDigitized() {
		if (!hasExif())
			return null;
		ExifSubIFDDirectory directory = metadata.getDirectory(ExifSubIFDDirectory.class);
		if (directory == null)
			return null;
		return directory.getString(ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED);
	}
}
