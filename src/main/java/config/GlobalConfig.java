/*
 * Saves and restores global emulator settings as a snapshot: per-machine config flags, threading
 * and rendering options, sound settings and a default mode. createState writes fields in a fixed
 * order, and restoreState must read them back in that same order. Restoring also pushes threading,
 * rendering and sound values into GameLoopController and DefaultValues. Shorter states are
 * accepted by stopping early.
 */
package config;

import gameloop.GameLoopController;

public class GlobalConfig extends SnapshotModule {

    private static final int majorVersion = 2;
    private static final int minorVersion = 2;

    // global configuration
    public int Atari2600ConfigFlag = 0;
    public int C64ConfigFlag = 3;
    /**
     * Computed once from C64ConfigFlag's starting value: 3 | 0x40 = 0x43.
     */
    public int C128ConfigFlag = C64ConfigFlag | 0x40;
    public int VIC20ConfigFlag = 0;
    public int ZXConfigFlag = 961;

    public boolean multiThread = GameLoopController.MULTI_THREAD;
    public boolean softwareRendering = GameLoopController.SOFTWARE_RENDERING;
    public int renderingMethod = 1;
    public float sampleRate = DefaultValues.soundRate;
    public int soundBufferSize = DefaultValues.soundBufferSize;
    public int defaultMode = 0;

    @Override
    protected void createState() {
        ssw(0, majorVersion);
        ssw(0, minorVersion);

        ssw(3, Atari2600ConfigFlag);
        ssw(3, C64ConfigFlag);
        ssw(3, C128ConfigFlag);
        ssw(3, VIC20ConfigFlag);

        // Bit 0 holds multiThread and bit 1 softwareRendering; e.g. both on gives 3.
        int flags = multiThread ? 1 : 0;
        if (softwareRendering) {
            flags |= 1 << 1;
        }

        ssw(1, flags);
        ssw(1, renderingMethod);
        ssw(sampleRate);
        ssw(3, soundBufferSize);
        ssw(1, defaultMode);
        ssw(3, ZXConfigFlag);
    }

    @Override
    public void restoreState(byte[] state) {
        ss_pos = 0;
        snapshot = state;

        int major = 0, minor = 0;

        // Version fields are read only from states longer than 35 bytes; otherwise major and minor
        // stay 0, which forces the ZX conversion below.
        if (state.length > 35) {
            major = ssr(0);
            minor = ssr(0);
        }

        Atari2600ConfigFlag = ssr(3);
        C64ConfigFlag = ssr(3);
        C128ConfigFlag = ssr(3);
        VIC20ConfigFlag = ssr(3);

        // Stops here for states that end after the four machine flags, leaving the remaining
        // fields unchanged.
        if (ss_pos >= state.length) {
            return;
        }

        int flags = ssr(1);
        multiThread = GameLoopController.MULTI_THREAD = (flags & 1) != 0;
        softwareRendering = GameLoopController.SOFTWARE_RENDERING = (flags & (1 << 1)) != 0;
        GameLoopController.setRenderingMethod(renderingMethod = ssr(1));
        sampleRate = DefaultValues.soundRate = ssrFloat();
        soundBufferSize = DefaultValues.soundBufferSize = ssr(3);

        defaultMode = ssr(1);
        if (ss_pos >= state.length) {
            return;
        }

        ZXConfigFlag = ssr(3);

        // older snapshots: convert the ZX flags to the current bit layout
        if (major < 2 || minor < 1) {
            // Worked case: old flags 6 give spectrum128 true, (6 & 1) | ((6 >> 1) & ~1) = 2,
            // shifted left by 5 to 64, then OR 3 gives 67.
            final boolean spectrum128 = (ZXConfigFlag & 0b0010) != 0;
            ZXConfigFlag = ((ZXConfigFlag & 0b0001) | ((ZXConfigFlag >> 1) & ~1));
            ZXConfigFlag <<= 5;
            ZXConfigFlag |= spectrum128 ? 0b000011 : 0b000001;
        }

        if (state.length < 36) {
            ZXConfigFlag |= 0x300;
        }
    }

    @Override
    public boolean include() {
        return true;
    }
}
