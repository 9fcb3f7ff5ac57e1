/*
 * Builds a fullscreen settings panel for the screens the local graphics environment reports, and
 * switches a VDU in or out of fullscreen on the screen its frame is on. Both public methods call
 * initialise first, which rebuilds the FullScreenDevice array and the panel only when the screen
 * count has changed. enableFullScreen then acts on the device whose GraphicsDevice equals the
 * frame's.
 */
package ui.video;

import java.awt.BorderLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tool to handle the general fullscreen function, able to handle multiple
 * display devices
 */
public class FullScreenHandler {

    private final JPanel fullScreenSettings;
    /**
     * Screen count seen by the last rebuild. Starting at 0 means the first initialise builds the
     * panel as soon as one or more screens exist.
     */
    private int numberOfdisplays;
    private FullScreenDevice[] displayDevices;

    public FullScreenHandler() {
        numberOfdisplays = 0;
        fullScreenSettings = new JPanel(new BorderLayout());
    }

    /**
     * returns a panel with all the video device settings. The devices are
     * redetermined each time, as graphics devices can change dynamically
     *
     * @return the panel with all necessary fullscreen controllers
     */
    public JPanel fullScreenSettings() {
        initialise();
        return fullScreenSettings;
    }

    private void initialise() {
        final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        final GraphicsDevice[] allScreens = env.getScreenDevices();
        if (allScreens.length == numberOfdisplays) {
            return;//no change necessary
        }
        numberOfdisplays = allScreens.length;

        fullScreenSettings.removeAll();
        displayDevices = new FullScreenDevice[numberOfdisplays];
        switch (numberOfdisplays) {
            case 0:
                return;
            case 1:
                // A single screen puts its controls straight into the settings panel. With several
                // screens, each gets its own tab titled by its device ID.
                displayDevices[0] = new FullScreenDevice(allScreens[0], fullScreenSettings);
                break;
            default:
                final JTabbedPane tabs = new JTabbedPane();
                fullScreenSettings.add(tabs, BorderLayout.CENTER);

                int index = 0;
                for (GraphicsDevice device : allScreens) {
                    final JPanel devicePanel = new JPanel(new BorderLayout());
                    displayDevices[index] = new FullScreenDevice(device, devicePanel);
                    tabs.add(devicePanel);
                    tabs.setTitleAt(index++, device.getIDstring());
                }
        }
    }

    public void toggleFullScreen(final VDU vdu) {
        enableFullScreen(!vdu.fullScreenMode, vdu);
    }

    private void enableFullScreen(final boolean set, final VDU vdu) {
        initialise();
        for (FullScreenDevice device : displayDevices) {
            if (!vdu.frame.getGraphicsConfiguration().getDevice().equals(device.device)) {
                continue;
            }
            // Fullscreen is requested only when asked for and this device is not already
            // fullscreen. Every other case, including a request on a device already fullscreen,
            // asks for windowed mode.
            if (set && !device.fullscreen) {
                vdu.fullScreen = device;
                vdu.requestedFullscreenState(true);
            } else {
                vdu.requestedFullscreenState(false);
            }
            break;
        }
    }
}
