/*
 * Base for freeze cartridges. Command 2 calls initFreeze at once and installs a one-shot
 * IRQ-triggered action that runs execFreeze and then puts back the null command. Subclasses supply
 * initFreeze and may override execFreeze, which does nothing by default; eject also clears the
 * action.
 */
package model.commodore64.cartridge;

import gameloop.Scheduler;

import model.commodore64.C64Core;

public abstract class FreezeCartridge extends SwitchableCartridge {

    /* Runs the freeze once when triggered, then clears the action. */
    private final Runnable irqTriggeredAction = () -> {
        execFreeze();
        memory.mos6510.setIRQTriggeredAction(Scheduler.nullCommand);
    };

    public FreezeCartridge(final C64Core memory, final CartridgeImage image) {
        super(memory, image);
    }

    public FreezeCartridge(final C64Core memory) {
        super(memory);
    }

    @Override
    public void command(final int command) {
        // Other command numbers are ignored.
        if (command == 2) {
            initFreeze();
            memory.mos6510.setIRQTriggeredAction(irqTriggeredAction);
        }
    }

    protected abstract void initFreeze();

    protected void execFreeze() {
    }

    @Override
    public void eject() {
        super.eject();
        memory.mos6510.setIRQTriggeredAction(Scheduler.nullCommand);
    }
}
