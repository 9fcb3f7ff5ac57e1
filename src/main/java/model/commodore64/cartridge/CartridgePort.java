/*
 * Manages the expansion port as four slots: c64Cartridge[0] to [2] serve the I/O zones wired to
 * memory.d7xxIO, dexxIO and dfxxIO, and c64Cartridge[3] holds the cartridge built from a loaded
 * image. getCartridge creates and caches one device object per type number, and insert and
 * createCartridge place devices in slots and call connect. getCartridgeCycle builds a per-cycle
 * hook from the mode bits, which insertREU stores in memory.cartridgeCycle. Cartridges drive the
 * CPU IRQ and NMI lines through this port, and the snapshot methods save and restore only slot 3.
 */
package model.commodore64.cartridge;

import config.Config;
import config.ConfigManager;
import config.SnapshotModule;

import java.util.HashMap;
import java.util.Map;

import model.commodore64.C64Core;
import model.commodore64.C64PLA;
import model.commodore64.config.C64Config;

import pcb.StateMachine;

public class CartridgePort extends SnapshotModule {

    /**
     * Bit 0 (value 1) adds REU clocking and bit 1 (value 2) adds SwiftLink clocking in
     * getCartridgeCycle; within this class only insertREU sets a bit.
     */
    int mode = 0;
    /**
     * Holds one instance per type number, so repeated getCartridge calls share state such as REU
     * memory.
     */
    private final Map<Integer, C64Cartridge> cartridges = new HashMap<>();
    private final Map<Integer, StateMachine> cartridgeCycle = new HashMap<>();
    final Config config;
    C64Core memory;
    final C64Cartridge empty;
    /**
     * A cartridge whose reset does nothing, placed in slots 1 or 2 when they share an owner with
     * slot 3.
     */
    final C64Cartridge nullCRT;
    /**
     * State numbers taken from the CPU's IRQ and NMI objects, passed back to setState and
     * clearState when cartridges raise or drop those lines.
     */
    private final int cartridgeIRQmask;
    private final int cartridgeNMImask;
    int currentCartridgeType = 0;
    /**
     * Owner ids per slot, read by reset and createCartridge; 0 means the slot is not reset, and
     * equal ids mark slots served by one device.
     */
    public final int[] owner = new int[4];
    public final C64Cartridge[] c64Cartridge = new C64Cartridge[4];

    public int[] reuDump(int start, int end) {
        // The range is inclusive, so start 0 and end 255 give 256 values; the REU is created on
        // first use if no earlier call made it.
        int[] dump = new int[end - start + 1];
        REUCartridge reu = (REUCartridge) getCartridge(5);
        int pos = 0;
        for (int i = start; i <= end; i++) {
            dump[pos++] = reu.memoryBank.peek(i);
        }
        return dump;
    }

    public CartridgePort(C64Core memory) {
        this.memory = memory;
        // config is fetched first because getCartridge reads the REU size from it.
        config = ConfigManager.getConfig(memory.hostID);
        empty = new C64Cartridge(memory);
        nullCRT = new C64Cartridge(memory) {
            @Override
            public void reset() {
            }
        };
        // Slots 0 to 2 start with the SID-bank devices 12 to 14, and slot 3 starts with the empty
        // cartridge.
        c64Cartridge[0] = getCartridge(12);
        c64Cartridge[1] = getCartridge(13);
        c64Cartridge[2] = getCartridge(14);
        c64Cartridge[3] = empty;
        cartridgeIRQmask = memory.mos6510.IRQ.getStateNumber();
        cartridgeNMImask = memory.mos6510.NMI.getStateNumber();
    }

    public StateMachine getCartridgeCycle() {
        // Each mode value builds its hook once; the cached lambda keeps its REU and SwiftLink
        // references, which stay valid because getCartridge also caches those devices.
        if (cartridgeCycle.containsKey(mode)) {
            return cartridgeCycle.get(mode);
        }
        StateMachine newCartridgeCycle;
        switch (mode) {
            case 1: {
                REUCartridge reu = (REUCartridge) getCartridge(5);
                newCartridgeCycle = reu::clockCycle;
                break;
            }
            case 2: {

                SwiftLink swiftLink = (SwiftLink) getCartridge(7);
                newCartridgeCycle = swiftLink::clockCycle;
                break;
            }
            case 3: {
                // REU & SwiftLink coexist
                REUCartridge reu = (REUCartridge) getCartridge(5);
                SwiftLink swiftLink = (SwiftLink) getCartridge(7);
                // The REU is clocked before the SwiftLink on every cycle.
                newCartridgeCycle = () -> {
                    reu.clockCycle();
                    swiftLink.clockCycle();
                };
                break;
            }
            // Mode 0 and any value above 3 get a hook that does nothing.
            default: {
                newCartridgeCycle = () -> {
                };
                break;
            }
        }
        cartridgeCycle.put(mode, newCartridgeCycle);
        return newCartridgeCycle;

    }

    public void release(int zone) {
        // Hands the zone back to SID banks 3, 4 or 5; any other zone number is ignored.
        switch (zone) {
            case 0:
                memory.d7xxIO = memory.sidController.getSIDBank(3);
                break;
            case 1:
                memory.dexxIO = memory.sidController.getSIDBank(4);
                break;
            case 2:
                memory.dfxxIO = memory.sidController.getSIDBank(5);
                break;
        }
    }

    public void createCartridge(CartridgeImage image) {

        C64Cartridge newCartridge;

        currentCartridgeType = 1;

        // image.type is the hardware type from the image header; types 6, 32 and 36 refill the
        // cached devices from getCartridge(6), (9) and (11) through populate instead of creating
        // new objects, and the cast requires those to be SwitchableCartridge instances.
        switch (image.type) {

            case 0:
                newCartridge = new SwitchableCartridge(memory, image);
                break;

            case 1:
                newCartridge = new ActionReplay(memory, image);
                break;

            case 2:
                newCartridge = new KCSPowerCartridge(memory, image);
                break;

            case 3:
                newCartridge = new FinalCartridgeIII(memory, image);
                break;

            case 4:
                newCartridge = new SimonsBASIC(memory, image);
                break;

            case 5:
                newCartridge = new OceanType1(memory, image);
                break;

            case 6:
                newCartridge = getCartridge(6);
                ((SwitchableCartridge) newCartridge).populate(image);
                break;

            case 7:
                newCartridge = new FunPlay(memory, image);
                break;

            case 8:
                newCartridge = new SuperGames(memory, image);
                break;

            case 9:
                newCartridge = new AtomicPower(memory, image);
                break;

            case 10:
                newCartridge = new EpyxFastload(memory, image);
                break;

            case 13:
                newCartridge = new FinalCartridge1(memory, image);
                break;

            case 15:
                newCartridge = new GameSystem(memory, image);
                break;

            case 17:
                newCartridge = new Dinamic(memory, image);
                break;

            case 18:
                newCartridge = new Zaxxon(memory, image);
                break;

            case 19:
                newCartridge = new MagicDesk(memory, image);
                break;

            case 20:
                newCartridge = new SuperSnapshotV5(memory, image);
                break;

            case 21:
                newCartridge = new Comal80(memory, image);
                break;

            case 30:
                newCartridge = new ActionReplay4(memory, image);
                break;

            case 32:
                newCartridge = getCartridge(9);
                ((SwitchableCartridge) newCartridge).populate(image);
                break;

            case 35:
                newCartridge = new ActionReplay3(memory, image);
                break;

            case 36:
                newCartridge = getCartridge(11);
                ((SwitchableCartridge) newCartridge).populate(image);
                break;

            case 40:
                newCartridge = new SuperSnapshotV4(memory, image);
                break;

            case 47:
                newCartridge = new Snapshot64(memory, image);
                break;

            case 50:
                newCartridge = new ActionReplay2(memory, image);
                break;

            case 53:
                newCartridge = new PageFox(memory, image);
                break;

            case 60:
                newCartridge = new GMOD2(memory, image);
                break;

            // Unknown types, including the -1 that prepareBuffer sets for an invalid image, leave
            // the empty cartridge in slot 3 and currentCartridgeType at 0.
            default:
                newCartridge = empty;
                currentCartridgeType = 0;
                break;
        }

        newCartridge.connect();
        newCartridge.initialise();
        c64Cartridge[3] = newCartridge;

        // Slots owned by the same device as slot 3 are swapped for nullCRT, so reset does not
        // reset that device a second time through them.
        if (owner[1] == owner[3]) {
            c64Cartridge[1] = nullCRT;
        }

        if (owner[2] == owner[3]) {
            c64Cartridge[2] = nullCRT;
        }
    }

    public void eject() {
        // Only restores the default memory banks; slot contents are left as they are.
        memory.setDefaultMemoryBanks();
    }

    void cartridgeSetIRQ(boolean set) {
        if (set) {
            memory.mos6510.IRQ.setState(cartridgeIRQmask);
        } else {
            memory.mos6510.IRQ.clearState(cartridgeIRQmask);
        }
    }

    void cartridgeSetNMI(boolean set) {
        if (set) {
            memory.mos6510.NMI.setState(cartridgeNMImask);
        } else {
            memory.mos6510.NMI.clearState(cartridgeNMImask);
        }
    }

    void resetCartridgeInterrupts() {
        cartridgeSetIRQ(false);
        cartridgeSetNMI(false);
    }

    /**
     * Created on first request and cached; an unknown type returns the shared empty cartridge
     * without caching it.
     */
    public C64Cartridge getCartridge(int type) {
        if (cartridges.containsKey(type)) {
            return cartridges.get(type);
        }
        C64Cartridge newCartridge;
        switch (type) {
            case 2:
                newCartridge = new Digimax(memory);
                break;
            case 3:
                newCartridge = new GeoRAM(memory);
                break;
            case 4:
                newCartridge = new CPMCartridge(memory);
                break;
            case 5:
                newCartridge = new REUCartridge(memory);
                ((REUCartridge) newCartridge).createREUBanks(((C64Config)config).cartridgeManager.reuSize);
                break;
            case 6:
                newCartridge = new Expert(memory);
                break;
            case 7:
                newCartridge = new SwiftLink(memory);
                break;
            case 8:
                newCartridge = new PIACart(memory);
                break;
            case 9:
                newCartridge = new EasyFlash(memory);
                break;

            case 11:
                newCartridge = new RetroReplay(memory);
                break;

            case 12:
                // Types 12 to 14 are plain devices that map SID banks 3, 4 and 5 into the d7xxIO,
                // dexxIO and dfxxIO fields on connect and release those banks on eject.
                newCartridge = new C64Cartridge(memory) {
                    @Override
                    public void connect() {
                        memory.d7xxIO = memory.sidController.getSIDBank(3);
                    }

                    @Override
                    public void eject() {
                        memory.sidController.releaseSIDBank(3);
                    }
                };
                break;
            case 13:
                newCartridge = new C64Cartridge(memory) {
                    @Override
                    public void connect() {
                        memory.dexxIO = memory.sidController.getSIDBank(4);
                    }

                    @Override
                    public void eject() {
                        memory.sidController.releaseSIDBank(4);
                    }
                };
                break;
            case 14:
                newCartridge = new C64Cartridge(memory) {
                    @Override
                    public void connect() {
                        memory.dfxxIO = memory.sidController.getSIDBank(5);
                    }

                    @Override
                    public void eject() {
                        memory.sidController.releaseSIDBank(5);
                    }
                };
                break;
            default:
                return empty;
        }
        cartridges.put(type, newCartridge);
        return newCartridge;
    }

    /**
     * zone indexes c64Cartridge, so it must be 0 to 3.
     */
    public void insert(int type, int zone) {
        C64Cartridge newCartridge;
        switch (type) {
            // Types 2, 7 and 8 are cast to RelocatableIO, and their io bank is mapped into the
            // chosen zone; zone 3 maps nothing but still takes the slot.
            case 2:
            case 7:
            case 8:
                newCartridge = getCartridge(type);
                switch (zone) {
                    case 0:
                        memory.d7xxIO = ((RelocatableIO) newCartridge).io;
                        break;
                    case 1:
                        memory.dexxIO = ((RelocatableIO) newCartridge).io;
                        break;
                    case 2:
                        memory.dfxxIO = ((RelocatableIO) newCartridge).io;
                        break;
                }
                break;
            // These devices are only fetched here; wiring is left to the connect call below.
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 11:
                newCartridge = getCartridge(type);
                break;

            // Any other type puts the zone's SID-bank device in the slot, or the empty cartridge
            // for zone 3.
            default: {
                switch (zone) {
                    case 0:
                        newCartridge = getCartridge(12);
                        break;
                    case 1:
                        newCartridge = getCartridge(13);
                        break;
                    case 2:
                        newCartridge = getCartridge(14);
                        break;
                    default:
                        newCartridge = empty;
                        break;
                }
            }
        }
        c64Cartridge[zone] = newCartridge;
        newCartridge.connect();
    }

    /**
     * May create the device first, since getCartridge builds it on demand.
     */
    public void eject(int type) {
        getCartridge(type).eject();
    }

    public void insertREU(byte[] buffer) {
        getCartridge(5).connect();
        // mode must change before getCartridgeCycle runs, because the hook is looked up by the
        // current mode.
        mode |= 1;
        memory.cartridgeCycle = getCartridgeCycle();
        ((REUCartridge) getCartridge(5)).create(buffer);
    }

    /**
     * Rebuilds the banks of the cached REU, creating the device if it does not yet exist.
     */
    public void setREUSize(int size) {
        ((REUCartridge) getCartridge(5)).createREUBanks(size);
    }

    public void reset() {
        if (owner[0] != 0) {
            c64Cartridge[0].reset();
        }
        if (owner[1] != 0) {
            c64Cartridge[1].reset();
        }
        // Slot 2 is skipped when slot 1 has the same owner, so a device spanning both slots is
        // reset only once.
        if (owner[2] != 0 && owner[1] != owner[2]) {
            c64Cartridge[2].reset();
        }
        if (owner[3] != 0) {
            c64Cartridge[3].reset();
        }
    }

    @Override
    protected void createState() {
    
        // Writes slot 3's image length with ssw(3, ...) followed by its bytes, then writes its
        // extra state the same way; restoreState reads them back in this order.
        byte[] cartData = c64Cartridge[3].getImage();
        ssw(3, cartData.length);
        ssw(cartData);
        byte[] cartExtra = c64Cartridge[3].getState();
        ssw(3, cartExtra.length);
        ssw(cartExtra);
    }

    @Override
    public void restoreState(byte[] state) {
        ss_pos = 0;
        snapshot = state;

        byte[] cartData = new byte[ssr(3)];
        ssr(cartData);

        ((C64Config)config).cartridgeManager.clearALL();
        if (cartData.length > 0) {
            config.getFileFormat("crt").prepareFileBuffer(cartData);
        }
        ((C64Config)config).cartridgeManager.apply((C64PLA) memory);
        ConfigManager.getConfig(memory.hostID).clearActionFlagMask(3);

        // Slot 3 is reset before its extra state is restored, so the restored values are the last
        // ones written.
        c64Cartridge[3].reset();

        byte[] cartExtra = new byte[ssr(3)];
        ssr(cartExtra);
        c64Cartridge[3].restoreState(cartExtra);
    }

    @Override
    public boolean include() {
        return true;
    }
}
