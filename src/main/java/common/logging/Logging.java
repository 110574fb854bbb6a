package common.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

public class Logging {

    private static class ShutdownThread extends Thread {

        Logging mLogging;

        public ShutdownThread(Logging logging) {
            mLogging = logging;
        }

        @Override
        public void run() {
            try {
                // Null removes and closes the file handler, flushing pending records before exit.
                mLogging.setLogFile((File) null);

            } catch (IOException ex) {
                Logger.getLogger(Logging.class.getName()).log(Level.SEVERE, "Could not close logfile", ex);
            }
        }
    }
    private static final java.util.logging.Logger mRootLogger = java.util.logging.Logger.getLogger("");
    private final SimpleFormatter mSimpleFormatter;
    private final XMLFormatter mXMLFormatter;
    private final Handler mConsoleHandler;
    private Handler mFileHandler;
    private final ShutdownThread mShutdownThread;
    private final File logFolder;

    public Logging(SimpleFormatter simpleFormatter, XMLFormatter xmlFormatter, File logFolder) {
        this.logFolder = logFolder;
        mSimpleFormatter = simpleFormatter;
        mXMLFormatter = xmlFormatter;

        // remove all existing handlers
        Handler handlers[] = mRootLogger.getHandlers();
        // Leftover root handlers, such as the default console one, would otherwise print each
        // record twice.
        for (Handler h : handlers) {
            mRootLogger.removeHandler(h);
        }

        // create handler for the console
        mConsoleHandler = new ConsoleHandler();
        mConsoleHandler.setFormatter(mSimpleFormatter);
        mRootLogger.addHandler(mConsoleHandler);

        // the ShutdownThread ensures that the logfile is closed when the program terminates.
        mShutdownThread = new ShutdownThread(this);
        Runtime.getRuntime().addShutdownHook(mShutdownThread);
    }

    // the set methods to allow the definition of Levels and file names as desired.
    public void setConsoleLevel(Level level) {
        mConsoleHandler.setLevel(level);
    }

    public void setConsoleFilter(Filter filter) {
        mConsoleHandler.setFilter(filter);
    }

    public void setFileLevel(Level level) {
        // Does nothing until a log file is open.
        if (mFileHandler != null) {
            mFileHandler.setLevel(level);
        }
    }

    public void setFileFilter(Filter filter) {
        if (mFileHandler != null) {
            mFileHandler.setFilter(filter);
        }
    }

    /**
     * Create a log file in the log folder, with the filename given. If a file is
     * already open, close that one first.
     *
     * @param fileName The filename to use for logging
     * @throws IOException if the log file cannot be opened
     */
    public void setLogFile(String fileName) throws IOException {
        setLogFile(new File(logFolder, fileName));
    }

    public void setLogFile(File file) throws IOException {
        if (file == null) {
            if (mFileHandler != null) {
                mRootLogger.removeHandler(mFileHandler);
                mFileHandler.close();
                mFileHandler = null;
            }
        } else {
            if (mFileHandler != null) {
                // Close the previous file first so records never go to two files at once.
                setLogFile((File) null);
            }
            // FileHandler treats this string as a pattern, so a '%' in the path is expanded rather
            // than used literally. If opening fails, mFileHandler stays null because the old file
            // is already closed.
            mFileHandler = new FileHandler(file.getCanonicalPath());
            mFileHandler.setFormatter(mXMLFormatter);
            // Every new file starts at Level.ALL with no filter, so setFileLevel and setFileFilter
            // must be called again after each setLogFile.
            mFileHandler.setLevel(Level.ALL);
            mRootLogger.addHandler(mFileHandler);
        }
    }
}
