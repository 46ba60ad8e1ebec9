/*
 * Writes a directory tree into a zip file. zip builds the output stream chain and calls
 * zipDirectory. zipDirectory lists one directory, adds each regular file through zipFile and
 * recurses into subdirectories. Entry names are paths relative to baseDirectory, joined with the
 * platform separator. zipFile copies the file into the current entry in 4096-byte chunks.
 */
package org.lantelin.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class Zipper {
    public static void zipFile(String baseDirectory,
                               String fileName,
                               ZipOutputStream zipStream)
               throws IOException
    {
        ZipEntry entry = new ZipEntry(fileName);
        // The entry must be open before its data is written; closeEntry below finishes it so the
        // next putNextEntry can start.
        zipStream.putNextEntry(entry);

        File file = new File(baseDirectory, fileName);
        FileInputStream inputStream = new FileInputStream(file);
        BufferedInputStream bufStream = new BufferedInputStream(inputStream);

        try {
            byte[] buf = new byte[4096];
            // read returns -1 at end of file, which ends the loop.
            for (int cnt = bufStream.read(buf); cnt > 0; cnt = bufStream.read(buf)) {
                zipStream.write(buf, 0, cnt);
            }
        }
        finally {
            // Closes the input file even when writing fails.
            bufStream.close();
        }
        zipStream.closeEntry();
    }

    public static void zipDirectory(String baseDirectory,
                                    String zipDirectory,
                                    boolean recurse,
                                    ZipOutputStream zipStream)
              throws IOException
    {
        // Prefix for child entry names. With zipDirectory "docs" and '/' as separator, child
        // "a.txt" becomes "docs/a.txt" and a nested "img/b.png" becomes "docs/img/b.png".
        String path = zipDirectory + File.separator;
        File dir = new File(baseDirectory, zipDirectory);

        if (!dir.exists()) {
            throw new FileNotFoundException(baseDirectory + zipDirectory);
        }

        String fileList[] = dir.list();

        for (int i = 0; i < fileList.length; i++) {
            File file = new File(dir, fileList[i]);
            // When recurse is false, subdirectories are skipped; names that are neither files nor
            // directories are always skipped.
            if (file.isFile()) {
                zipFile(baseDirectory, path + fileList[i], zipStream);
            }
            else if (recurse && file.isDirectory()) {
                zipDirectory(baseDirectory, path + fileList[i], true, zipStream);
            }
        }
    }

    public static void zip(String fileName,
                           String baseDirectory,
                           String zipDirectory)
               throws IOException
    {
        FileOutputStream out = new FileOutputStream(fileName);
        BufferedOutputStream bufStream = new BufferedOutputStream(out);
        ZipOutputStream zipStream = new ZipOutputStream(bufStream);

        try {
            zipDirectory(baseDirectory, zipDirectory, true, zipStream);
        }
        finally {
            // Closing the zip stream writes the zip directory and closes the buffered and file
            // streams beneath it.
            zipStream.close();
        }
    }

    public static void main(String[] args) throws IOException {
        // Exits with status 1 when the argument count is wrong.
        if (args.length != 3) {
            System.err.println("usage: Zipper zipfile rootdir zipdir");
            System.exit(1);
        }
        zip(args[0], args[1], args[2]);
    }
}
