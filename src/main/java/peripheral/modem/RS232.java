/*
 * Models a serial port joined to the Hayes interpreter and a TCP socket. Bytes sent by the host
 * enter processTXD: in command mode they are echoed if enabled and parsed as AT commands, and
 * online they go to the socket, where three '+' after a pause switch back to command mode. Bytes
 * for the host, both modem replies and socket data, are queued in a ring buffer by sendMessage and
 * the Hayes override and drained one by one by sendData. Dialing runs RS232Socket's thread, which
 * opens "host:port", reports CONNECT at the set baud rate, and copies incoming bytes into the
 * buffer until the stream ends or fails, then returns to command mode.
 */
package peripheral.modem;

import debug.DebugUtils;

import gameloop.MasterClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public abstract class RS232 {

    /**
     * Buffer size minus one; 0x3FFFF gives 262144 entries, and masking wraps indices.
     */
    private static final int bufferMask = 0x3FFFF;

    protected boolean DTR;

    public int mode;
    protected int counter;
    public int outCounter;
    protected int outMode;
    public int bufferedByte;
    public int output;

    public final Hayes hayes;
    private double baudRate;
    private int bufferPointer;
    protected volatile boolean sendData;
    private int bufferStart;
    private boolean reconnect;

    /**
     * -1 marks the slot after the last byte written, so the reader knows when it has caught up.
     */
    private final int[] buffer = new int[bufferMask + 1];

    public final RS232Socket socket = new RS232Socket();
    private final MasterClock clock;

    public RS232(MasterClock clock) {
        this.clock = clock;
        // Routes modem replies into the same ring buffer as socket data, and wires the dial and
        // hang-up hooks to the socket.
        hayes = new Hayes() {
            @Override
            public void sendMessage(String message) {
                if (!quiet) {
                    // Locks the same RS232 monitor as the synchronized sendMessage and sendData,
                    // because the socket thread and the emulation both write.
                    synchronized (RS232.this) {
                        final byte[] chars = message.getBytes();
                        for (byte b : chars) {
                            buffer[bufferPointer++] = b & 0xff;
                            bufferPointer = bufferPointer & bufferMask;
                        }
                        buffer[bufferPointer] = -1;
                        sendData = true;
                    }
                }
            }

            @Override
            protected void disconnect() {
                socket.stop(true);
            }

            @Override
            protected void connect() {
                // Hands the dialed text to the subclass before the socket thread reads the address
                // through getAddress.
                updateAddress(operand.toString());
                socket.start();
            }
        };
    }

    public boolean TXD() {
        return true;
    }

    protected void RXD(boolean set) {

    }

    private int escapeCount = 0;
    private int idleTick;

    protected void processTXD() {
        if (connectModem) {
            if (hayes.commandMode) {
                if (hayes.echo) {
                    sendMessage(bufferedByte);
                }
                hayes.parseTXD(bufferedByte);
            } else {
                // A '+' counts only if more than an eighth of a second of clock ticks has passed
                // since the last non-'+' byte, because only other bytes move idleTick.
                if (bufferedByte == '+' && (clock.tick - idleTick) > (clock.cycles_per_second >> 3)) {
                    escapeCount++;
                    // Fires on exactly the third '+'; further ones do not fire again until a
                    // non-'+' byte resets the count. The '+' bytes are still written to the
                    // socket.
                    if (escapeCount == 3) {
                        hayes.setCommandMode(true);
                    }
                } else {
                    escapeCount = 0;
                    idleTick = clock.tick;
                }
                socket.write(bufferedByte);
            }
        } else {
            socket.write(bufferedByte);
        }
    }

    public abstract void update();

    protected void idle() {
        mode = 0;
    }

    /**
     * Appends one byte and moves the -1 end marker forward.
     */
    protected synchronized void sendMessage(int message) {
        buffer[bufferPointer++] = message & 0xff;
        bufferPointer = bufferPointer & bufferMask;
        buffer[bufferPointer] = -1;
        sendData = true;
    }

    /**
     * Scales the used count to 0 to 511; 131072 queued bytes give 256.
     */
    public int getBufferUsed() {
        return (((bufferPointer - bufferStart) & bufferMask) * 512) / buffer.length;
    }

    public String getBufferSize() {
        int free = buffer.length - ((bufferPointer - bufferStart) & bufferMask);
        return DebugUtils.leftPad(6, free) + " bytes free";
    }

    /**
     * Returns false and clears the pending flag when the next slot holds the -1 marker; otherwise
     * output holds the byte and the read index advances.
     */
    protected synchronized boolean sendData() {
        output = buffer[bufferStart];
        // The consumed slot becomes -1 so it reads as empty until written again.
        buffer[bufferStart] = -1;
        if (output == -1) {
            sendData = false;
            idle();
            return false;
        }
        idle();
        bufferStart += 1;
        bufferStart = bufferStart & bufferMask;
        return true;
    }

    public boolean connectModem = true;

    /**
     * Dropping DTR forces command mode; raising it changes nothing in the modem.
     */
    public void setDTR(boolean set) {
        if (!set) hayes.setCommandMode(true);
        DTR = set;
    }

    protected boolean RTS() {
        return false;
    }

    public abstract void updateStatus(String status);

    public abstract void updateAddress(String address);

    protected abstract String getAddress();

    public abstract void CTS(boolean set);


    public class RS232Socket {

        volatile boolean activeSession;
        /**
         * True from start until stop, covering both dialing and an open session.
         */
        private volatile boolean locked;

        Socket pingSocket = null;
        DataOutputStream out = null;
        DataInputStream in = null;

        private final Runnable r = new Runnable() {
            public void run() {
                try {
                    // The address must contain exactly one colon.
                    String[] args = getAddress().split(":");
                    if (args.length != 2) {
                        updateStatus("Invalid/missing port number");
                        stop(false);
                        return;
                    }
                    int port;
                    try {
                        port = Integer.parseInt(args[1]);
                    } catch (NumberFormatException e) {
                        updateStatus("Invalid port number");
                        stop(false);
                        return;
                    }
                    // Writes back the parsed port, so "host:0023" is shown as "host:23".
                    updateAddress(args[0] + ":" + port);
                    pingSocket = new Socket(args[0], port);
                    out = new DataOutputStream(pingSocket.getOutputStream());
                    in = new DataInputStream(pingSocket.getInputStream());
                    hayes.setCommandMode(false);
                } catch (IOException exception) {
                    updateStatus("Could not connect");
                    hayes.returnCode(Hayes.RESULT_CODE_NO_ANSWER);
                    stop(false);
                    return;
                }
                try {
                    activeSession = true;
                    // The double baud rate is truncated, so 9600.0 reports CONNECT 9600.
                    hayes.connect( (int)baudRate );
                    updateStatus("Connected");
                    while (activeSession) {
                        int input = in.read();
                        if (input != -1) {
                            sendMessage(input);
                        } else {
                            // End of stream means the remote side closed; stop clears
                            // activeSession, which ends the loop.
                            hayes.returnCode(Hayes.RESULT_CODE_NO_CARRIER);
                            stop(false);
                        }
                    }
                } catch (IOException exception) {
                    updateStatus("Connection Lost");
                    hayes.error();
                    stop(false);
                }
            }
        };

        /**
         * If a dial or session is already running, it is closed and reconnect is flagged, so the
         * next call to stop starts a new dial.
         */
        public void start() {
            if (!locked) {
                locked = true;
                updateStatus("Dialing");
                Thread t = new Thread(r, "rs232");
                t.start();
            } else {
                stop(false);
                reconnect = true;
            }
        }

        /**
         * Bytes are dropped without notice while no session is active.
         */
        public void write(int data) {
            if (activeSession) {
                try {
                    out.write((byte) data);
                } catch (IOException e) {
                    updateStatus("Connection Lost");
                    stop(false);
                }
            }
        }

        /**
         * ok is true only for a hang-up command, which then gets an OK result. Every path returns
         * the modem to command mode and unlocks, so a new dial can start.
         */
        private void stop(boolean ok) {
            activeSession = false;
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                if (pingSocket != null) pingSocket.close();
                if (ok) hayes.ok();
            } catch (IOException e) {
                hayes.error();
            }
            hayes.setCommandMode(true);
            locked = false;
            updateStatus("Awaiting Connection");
            if (reconnect) {
                reconnect = false;
                start();
            }
        }
    }

    public void DSR(boolean set) {

    }

    public boolean DTR() {
        return true;
    }

    /**
     * Empties the ring buffer by pointing both indices at slot 0 and marking it -1, then resets
     * the modem and closes any socket.
     */
    public void reset() {
        sendData = false;
        outMode = 0;
        mode = 0;
        counter = 0;
        outCounter = 0;
        bufferPointer = 0;
        bufferStart = 0;
        buffer[0] = -1;
        hayes.reset();
        socket.stop(false);
        escapeCount = 0;
    }

    public void setBaud( double baudRate ) {
        this.baudRate = baudRate;
    }

    public void updateEQV() {
    }

}
