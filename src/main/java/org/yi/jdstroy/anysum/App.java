/*
 * Prints a checksum line for every file under the paths given on the command line, descending into
 * directories. The main method parses the options with commons-cli and uses SHA-512 unless -a
 * names another algorithm. It then sends each path through digestRecursively, which shares one
 * MessageDigest, handed out by a Callable, across every file found under that argument. For each
 * file, digestFile streams the contents through a DigestInputStream and prints the lowercase hex
 * digest, " *" and the file name.
 */
package org.yi.jdstroy.anysum;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.IOUtils;

public class App {

    /**
     * @param args the command line arguments
     */
    public final static void main(String[] args) throws FileNotFoundException {
        Options container = new Options();
        container.addOption(new Option("a", "algorithm", true, "Specifies the algorithm to use"));
        container.addOption(new Option("h", "help", false, "Prints this output"));
        
        CommandLineParser parser = new PosixParser();
        
        try {
            CommandLine commandLine = parser.parse(container, args);
            // Help takes precedence, so no files are digested when -h is given.
            if (commandLine.hasOption("help")) {
                new HelpFormatter().printHelp("$0 [-a algorithm] file...", container);
            } else {
                // An unknown algorithm name makes MessageDigest.getInstance throw
                // NoSuchAlgorithmException, which the handler below logs, ending the run before
                // any file is read.
                String algorithm = commandLine.getOptionValue("algorithm", "SHA-512");
                List<String> filenames = Arrays.asList(commandLine.getArgs());
                // Arguments are handled in order, and a FileNotFoundException for a missing path
                // leaves main, so the arguments after it are never processed.
                for (String name : filenames) {
                    File file = new File(name);
                    digestRecursively(file, algorithm);
                }
            }
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParseException ex) {
            Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private final static char[] HEXES = "0123456789abcdef".toCharArray();
    
    /**
     * Returns null for null input, otherwise two lowercase hex characters per byte.
     */
    private final static String bytesToHex( byte[] raw ) {
        if ( raw == null ) {
            return null;
        }

        StringBuilder hex = new StringBuilder(2 * raw.length);

        for (byte b : raw) {
            // Masking before the shift avoids the sign extension of negative bytes: for byte 0xA7
            // (-89), (b & 0xF0) >> 4 is 10, giving 'a', and b & 0x0F is 7, giving "a7".
            hex.append(HEXES[(b & 0xF0) >> 4]).append(HEXES[b & 0x0F]);
        }
        return hex.toString();
    }
    
    private final static void digestFile(byte[] buffer, File file, Callable<MessageDigest> digestSupplier) throws FileNotFoundException, NoSuchAlgorithmException {
        MessageDigest digest = null;
        try {
            digest = digestSupplier.call();
        } catch (Exception ex) {
            // Any failure of the supplier is reported as NoSuchAlgorithmException so callers
            // handle a single checked type.
            throw new NoSuchAlgorithmException(ex);
        }

        // Opened outside the try blocks so that a FileNotFoundException reaches the caller, and
        // the finally blocks then close the streams innermost first.
        FileInputStream inFile = new FileInputStream(file);
        try {
            BufferedInputStream inBuffered = null;
            try {
                inBuffered = new BufferedInputStream(inFile);
                {
                    DigestInputStream inDigest = null;
                    try {
                        inDigest = new DigestInputStream(inBuffered, digest);
                        // Reading through the stream feeds the digest
                        while (inDigest.read(buffer, 0, buffer.length) != -1);
                        
                        // digest() also resets the shared instance, so the next file starts from
                        // an empty state; only the file name is printed, not its path.
                        System.out.print(bytesToHex(digest.digest()));
                        System.out.print(" *");
                        System.out.println(file.getName());
                    } catch (IOException ex) {
                        // Discards partially read data so the failed file does not corrupt the
                        // next file's checksum.
                        digest.reset();
                        Logger.getLogger(App.class.getName()).log(Level.SEVERE, "Couldn't get digest for " + file.getName(), ex);
                    } finally {
                        IOUtils.closeQuietly(inDigest);
                    }
                }
            } finally {
                IOUtils.closeQuietly(inBuffered);
            }
        } finally {
            IOUtils.closeQuietly(inFile);
        }
    }
    
    /**
     * Creates one MessageDigest per command line argument, and the empty Runnable makes
     * Executors.callable return that same instance on every call.
     */
    private final static void digestRecursively(File file, String algorithm) throws FileNotFoundException, NoSuchAlgorithmException {
        // Callable that always hands back the same MessageDigest instance
        final Callable<MessageDigest> digestSupplier = Executors.callable(new Runnable() {
            @Override
            public void run() {
            }
        }, MessageDigest.getInstance(algorithm));
        digestRecursively(file, digestSupplier);
    }
    
    private final static void digestRecursively(File file, Callable<MessageDigest> digestSupplier) throws FileNotFoundException, NoSuchAlgorithmException {
        if (file.exists()) {
            // listFiles returns null for anything that is not a listable directory, and such paths
            // are digested as files.
            File[] files = file.listFiles();
            
            if (files == null) {
                byte[] buffer = new byte[4096];                
                digestFile(buffer, file, digestSupplier);
            } else {
                for (File f : files) {
                    // An empty directory produces no output.
                    digestRecursively(f, digestSupplier);
                }
            }
        } else {
            throw new FileNotFoundException(file.toString());
        }
    }
}
