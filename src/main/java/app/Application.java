package app;

import config.GlobalConfig;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ui.FileSelectGroup;

/**
 * Abstract class defining shared behaviors and properties for other Apps
 */
public abstract class Application {
    public static final int ACTIVE=0;
    public static final int SUSPENDED=1;
    public int status=SUSPENDED;

    /**
     * Loaded while the class initialises, so a missing icon resource throws there and leaves
     * Application unusable.
     */
    public static final ImageIcon playIcon = getAppIcon("assets/images/size16/play.gif");
    public static final ImageIcon pauseIcon = getAppIcon("assets/images/size16/pause.gif");

    public static final String jarDir;

    /** Directory tried when resolving files; starts out as the jar directory */
    public static File currentDir;

    static {
        String createJarDir;
        try {
            // Parent of the code source location: the directory holding the jar, or the parent of
            // the classes directory when run unpacked.
            createJarDir = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParent();
        } catch (URISyntaxException e) {
            // If the location cannot be turned into a URI, the working directory is used instead.
            createJarDir = System.getProperty("user.dir");
        }
        jarDir = createJarDir;
        // Must follow the jarDir assignment, since currentDir is built from it.
        currentDir = new File(jarDir);
    }
    public static final FileSelectGroup paths;
    public static final GlobalConfig globalConfig;

    public static final Runnable nullCommand = () -> {};


    /**
     * Starts the application
     * @param args command line arguments
     */
    public abstract void startUp(String[] args);
    static {
        paths = new FileSelectGroup(30, true);
        paths.setLayout(new javax.swing.BoxLayout(paths, javax.swing.BoxLayout.Y_AXIS));
        // Each group gets a title, an id and the list of entry labels shown under it.
        paths.createGroup("Commodore 64", "c64", new String[]{"PRG","TAPE","DISK","CARTRIDGE"});
        paths.createGroup("VIC 20", "vic20", new String[]{"PRG","TAPE","DISK"});
        paths.createGroup("Commodore 128", "c128", new String[]{"PRG","TAPE","DISK","Internal FR","External FR"});
        JButton save = new JButton("Save");
        save.addActionListener(e -> paths.saveState());
        paths.add(save);
        // Created after paths, in the second static block, which runs after the jarDir block.
        globalConfig = new GlobalConfig();
    }


    /* -------------------------------------------- *
     *            System Functions                  *
     * -------------------------------------------- */

    /**
     * Gets a BufferedImage from the app resource directory
     */
    public static BufferedImage getImage(String filename) {
        try {
            // A missing resource throws NullPointerException here, which is not caught; only a
            // read failure returns null.
            return ImageIO.read(Objects.requireNonNull(Application.class.getClassLoader().getResourceAsStream(filename)));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Gets an ImageIcon from the app resource directory
     * @param filename the file to retrieve
     * @return an ImageIcon of the requested file
     */
    public static ImageIcon getAppIcon(String filename) {

        // Turns a null image into an immediate NullPointerException instead of an empty icon.
        return new ImageIcon(Objects.requireNonNull(getImage(filename)));
    }


    /**
     * Write the specified file to disk
     *
     * @param output        output filename
     * @param fileContent   file contents as a byte array
     */
    public static void writeFile(File output, byte[] fileContent) {
        // Make pathways as needed
        if (!output.getParentFile().exists()) {
            // If the directories cannot be created, nothing is written and the caller is not told.
            if (!output.getParentFile().mkdirs()) {
                System.out.println("Unable to create destination directory");
                return;
            }
        }

        // Create the file
        try {
            // Creates or overwrites the file; a write failure is only printed.
            Files.write(Paths.get(output.getAbsolutePath()), fileContent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Gets a resource file from the application resource directory
     *
     * @param fileName the file to retrieve
     * @return the contents of the requested file
     */
    public static byte[] getResource(String fileName) {
        // Get the file as a byte array
        InputStream input = Objects.requireNonNull(Application.class.getClassLoader().getResourceAsStream(fileName));

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int bytesRead;
        try {
            // On a read error the bytes read so far are still returned.
            while ((bytesRead = input.read(data)) != -1) {
                output.write(data, 0, bytesRead);
            }
        } catch (IOException e) {
            // Something unexpected happened
            e.printStackTrace();
        }

        return output.toByteArray();
    }



    /**
     * Reads the specified file into an byte array, and return to the user; returns an empty byte array if the file does not exist
     *
     * @param file   filename to read data from
     * @return byte array containing the contents of the file
     */
    public static byte[] readFile(File file) {
        // A missing file and a read error both give an empty array, so callers cannot tell them
        // apart from an empty file.
        if (file.exists()) {
            try {
                return Files.readAllBytes(Paths.get(file.getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new byte[0];
    }


    /**
     * Suspend the application
     */
    public abstract void suspend();


    /**
     * Shutdown the application
     */
    public abstract void shutdown();


    /**
     * Shows time in minutes and seconds, optionally with hours
     *
     * @return represents time in "00:00" or "00:00:00"
     */
    public static String timerOutput(int time, boolean include_hour){

        // Without include_hour, hours are dropped: 3725 gives "2:05". With it, 3725 gives
        // "01:02:05" and 75 gives "00:01:15".
        int digit = time % 60;
        String min = include_hour ? "00" : "0";
        String hr  = "00";
        String sec = ( (digit<10) ? "0" : "") + digit;

        if (time>59){
            time /= 60;
            digit = time % 60;
            // Minutes are not zero-padded unless hours are shown, e.g. 75 gives "1:15".
            min = digit + "";

            if (include_hour){
                min = ((digit<10) ? "0" : "") + digit;

                if (time>59){
                    time /= 60;
                    // Hours are not wrapped, so 100 or more hours print with three or more digits.
                    hr = ((time<10) ? "0" : "") + time;
                }
            }
        }

        return ( (include_hour) ? hr+":" : "") + min + ":" + sec;
    }


    /**
     * Finds a file based on the passed name or path and returns it if it is found
     *
     * @param name name or path for the file to be loaded
     * @return the found file object or null
     */
    public static File getFile(String name){
        // Search order is: the name as given, currentDir, jarDir, then the working directory. The
        // first existing match wins; null if none exist.
        File file = null;

        // Try the passed path as-is
        file = new File(name);
        if (!file.exists()){

            // Try the current application directory
            file = new File(currentDir + File.separator + name);
            if (!file.exists()){

                // Try the jar path
                file = new File(jarDir + File.separator + name);
                if (!file.exists()){

                    // Try the current directory
                    file = new File(System.getProperty("user.dir")+File.separator+name);
                    if (!file.exists()){

                        // Give up, this file doesn't exist
                        file = null;
                    }
                }
            }
        }
        return file;
    }


    /**
     * Returns a new JLabel with the given title, sized according to its font
     * @param title text of the label
     * @param width new width of the label (in multiples of the font size)
     * @return Resized label
     */
    public static JLabel resizedLabel(String title, int width) {
        JLabel new_label = new JLabel(title);
        Font new_font = new_label.getFont();
        // Width 10 with a 12-point font gives a preferred size of 120 by 12.
        new_label.setPreferredSize(new Dimension(width * new_font.getSize(), new_font.getSize()));
        return new_label;
    }


    /**
     * Returns a standard box JPanel with a Titled border based on the passed title
     * @param title Title to render
     * @return A Titled box JPanel
     */
    public static JPanel getBox(String title) {
        JPanel panel = Application.getBox();
        panel.setBorder(BorderFactory.createTitledBorder(title));
        return panel;
    }


    /**
     * Returns a standardized box JPanel object
     * @return standard box JPanel
     */
    public static JPanel getBox() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * textFieldWithLimit limits the amount of characters that can be entered into the textField
     *
     * @param text initial text to populate the field
     * @param limit max character size
     * @return text field
     */
    public static JTextField textFieldWithLimit(String text, final int limit) {
        // limit is also used as the column count, so the field is sized for the maximum length.
        JTextField textField = new JTextField(text, limit);
        textField.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        textField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (textField.getText().length() >= limit) {
                    // Once full, only delete (0x7F) and backspace get through, so the user can
                    // still shorten the text.
                    if (e.getKeyChar() != 0x7F && e.getKeyChar() != '\b') {
                        e.consume();
                    }
                }
            }
        });
        return textField;
    }
}
