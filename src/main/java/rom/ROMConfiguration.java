/*
 * Edits named ROM sets and keeps the per-machine ROM choosers in step with them. The instance side
 * is a panel: row 0 of its list is "Create New", and the other rows are the names in
 * ROMHandler.romList. Choosing a row fills one file row per ROM type. Save writes the chosen files
 * into ROMHandler under the typed name, and Delete removes them. The static side keeps one shared
 * map of combo boxes keyed by host, ROM and purpose. After each change updateROMS rebuilds those
 * boxes from romList, and choosing an entry tells ROMHandler which set to load for a ROM.
 */
package rom;

import app.Application;

import config.Snapshot;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ui.FileSelectGroup;
import ui.ListUI;

public class ROMConfiguration extends JPanel implements Snapshot {
	
	/**
	 * Run at the end of every list rebuild; a no-op until a caller replaces it.
	 */
	public Runnable updateROMS = Application.nullCommand;
	/**
	 * Set to true after every save or delete; nothing in this class clears it.
	 */
	public boolean updateSnapshot = false;

	public ROMConfiguration() {
		super();
		this.setLayout(new BorderLayout());
		JPanel east = new JPanel(new BorderLayout());
		romPanel.setLayout(new BoxLayout(romPanel,BoxLayout.PAGE_AXIS));
		JPanel nameRow = new JPanel(new FlowLayout());
		nameRow.add(new JLabel("RomSet Name:"));
		nameRow.add(romSetName);		
		romPanel.add(nameRow);
		east.add(romPanel,BorderLayout.NORTH);				
		add(east,BorderLayout.EAST);
		table = new ListUI() {
			
			// Remembers the last valid row so an out-of-range selection can snap back to it.
			int lastSelected;
			{
				this.selectedRow = 0;
				this.lastSelected = 0;
			}		

			@Override
			public void selectionChange() {
				if(this.selectedRow >= 0 && this.selectedRow < this.items.length) { 
					if(lastSelected >= 0)
						romPanel.clear();
					// For a stored set, its files fill the rows and its name is locked. Save stays
					// off until a file changes. Row 0 falls through to the else branch.
					if(this.selectedRow > 0 && this.items.length > this.selectedRow && ROMHandler.romList.containsKey(items[this.selectedRow])) {
						Map<String,File> source = ROMHandler.romList.get(this.items[this.selectedRow]);
						for(Map.Entry<String,File> entry : source.entrySet())
							romPanel.updateRow(entry.getKey(), entry.getValue());
						romSetName.setText(this.items[this.selectedRow]);
						romSetName.setEditable(false);
						saveButton.setEnabled(false);
					}
					else {
						// Moving from a stored set to Create New clears the name and makes it
						// editable again; staying on row 0 keeps the typed name.
						if(this.lastSelected > 0) {
							romSetName.setText("");
							romSetName.setEditable(true);
						}
					}
					this.lastSelected = this.selectedRow;
				}
				// Always runs, so an invalid row such as -1 is replaced by the last valid one.
				this.selectedRow = this.lastSelected;
				// Delete is never available for the Create New row.
				deleteButton.setEnabled(this.selectedRow > 0);
			}
		};
		JScrollPane sp = new JScrollPane(table);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);		
		add(sp,BorderLayout.CENTER);
		createGroup(ROMHandler.c64ROMs);
		createGroup(ROMHandler.c128ROMs);
		createGroup(ROMHandler.vic20ROMs);
		createGroup(ROMHandler.driveROMs);
		JPanel controls = new JPanel();
		controls.add(deleteButton);
		deleteButton.setEnabled(false);
		controls.add(saveButton);
		romPanel.add(controls);
		saveButton.setEnabled(enableSaveButton());
		romSetName.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateSaveButton();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateSaveButton();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateSaveButton();
			}
			
			private void updateSaveButton() {
				saveButton.setEnabled(enableSaveButton());
			}
			
		});
		// Starts with only Create New; stored sets appear once populateList runs, e.g. after
		// restoreState.
		table.populate(new String[] {"Create New"});
		saveButton.addActionListener(e -> updateList());
		deleteButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteRow();
				// The romList entry is removed only after deleteRow, because deleteRow reads that
				// entry to find which ROMs to remove.
				ROMHandler.romList.remove(romSetName.getText());
				// Moves the selection to the previous index before the list is rebuilt; deleting
				// row 3 leaves row 2 selected.
				table.selectedRow--;
				updateSnapshot = true;
				populateList();
				table.selectionChange();
			}
		});
	}
	
	
	private final ListUI table;
	private final JTextField romSetName = new JTextField(16);
	private final JButton saveButton = new JButton("Save");
	private final JButton deleteButton = new JButton("Delete");
	private final FileSelectGroup romPanel = new FileSelectGroup(16,false) {
		@Override
		protected boolean selectFile(FileSelector row) {
			// For a ROM type ROMHandler knows, a file is taken only when its length equals the
			// default size; a ROM whose default size is 8192 needs an 8192-byte file. The method
			// returns false when the file was taken and true otherwise, and files for unknown
			// types are not passed to super.
			if(ROMHandler.romExists(row.id)) {
				int size = ROMHandler.getDefaultSize(row.id);
				if(size == fileChooser.getSelectedFile().length()) {
					super.selectFile(row);
					// Only a locked, stored set re-checks Save here; for a new set the name
					// field's listener drives the button.
					if(!romSetName.isEditable())
						saveButton.setEnabled(enableSaveButton());						
					return false;
				}
				JOptionPane.showMessageDialog(null, "Incorrect rom size.  Should be " + size + " bytes");
			}
			return true;
		}

		@Override
		protected void ejectFile(FileSelector row) {
			super.ejectFile(row);
			saveButton.setEnabled(enableSaveButton());						
		}
		
	};
	
	private void deleteRow() {
		// Works by the name in the text field, so the field must still hold the set's name; it
		// does nothing for a name not in romList.
		if(ROMHandler.romList.containsKey(romSetName.getText())) {
			Map<String,File> source = ROMHandler.romList.get(romSetName.getText());
			for(Map.Entry<String,File> entry : source.entrySet()) 
				ROMHandler.removeROM(entry.getKey(),romSetName.getText());			
		}		
	}
	
	private void updateList() {
		// Saving under an existing name first removes that set's old ROMs, so a file ejected in
		// the panel does not stay in ROMHandler.
		deleteRow();
		Map<String,File> customROM = new HashMap<>();
		for(Map.Entry<String, FileSelectGroup.FileSelector> entry : romPanel.files.entrySet()) {
			FileSelectGroup.FileSelector f = entry.getValue();
			// Rows without a file are skipped, so a set may be stored with fewer ROMs than there
			// are rows, or none.
			if(f.selected != null) {				
				customROM.put(entry.getKey(), f.selected);
				ROMHandler.insertROM(entry.getKey(),romSetName.getText(),Application.readFile(f.selected));
			}
		}
		ROMHandler.romList.put(romSetName.getText(), customROM);
		saveButton.setEnabled(false);
		populateList();
		updateSnapshot = true;
		// Rebuilds the static choosers so the saved set appears in them.
		updateROMS();		
	}
	
	private void createGroup(String[][] ROM) {
		// Entry [0][0] of each table is the system name, the same one updateComboBox uses. Row 1
		// lists the ROM types of that system.
		romPanel.createGroup(ROM[0][1],ROM[0][0],ROM[1]);
	}
	
	private boolean enableSaveButton() {
		String name = romSetName.getText().toLowerCase();
		// Save needs a non-empty name other than "create new" that does not begin with "default"
		// in any case, so "Default2" is refused. The name also must not match an existing set
		// while the field is editable. A locked, stored set may be saved again under its own name.
		return !romSetName.getText().equals("") && 
				!(name.length() > 6 && name.startsWith("default")) &&
				!name.equals("create new") &&
				!(romSetName.isEditable() && ROMHandler.romList.containsKey(romSetName.getText()));
	}

	@Override
	public byte[] getState() {
		return ROMHandler.getState();
	}

	@Override
	public void restoreState(byte[] state) {
		ROMHandler.restoreState(state);
		populateList();
	}

	/**
	 * Reports no snapshot content of its own; getState and restoreState hand the work to
	 * ROMHandler.
	 */
	@Override
	public boolean include() {
		return false;
	}

	@Override
	public int getSnapshotSize() {
		return 0;
	}

	private void populateList() {
		// One slot more than the number of sets, for Create New at index 0; the other names follow
		// romList's iteration order.
		String list[] = new String[ROMHandler.romList.size() + 1];
		list[0] = "Create New";
		int pos = 1;		
		for(Map.Entry<String, Map<String,File>> rom : ROMHandler.romList.entrySet())
			list[pos++] = rom.getKey();
		// After a save from Create New, the selection moves to the last row and the name field is
		// locked.
		if(table.selectedRow == 0 && !romSetName.getText().equals("")) {
			table.selectedRow = list.length - 1;
			romSetName.setEditable(false);
		}
		table.populate(list);
		updateROMS.run();
	}
	
	
    /**
     * Shared by every instance and never emptied. Keys are "selectROMSet_" plus the host,
     * "revision_" plus the host, or host_system_type for a single ROM's chooser; each box is
     * created on first request.
     */
    private static final Map<String,JComboBox<String>> comboBox = new HashMap<>();

    public static void updateComboBox(String hostId, String name, String type) {
        JComboBox<String> selectAll = getSelectAllComboBox(hostId);
        DefaultComboBoxModel<String> selectAllModel = (DefaultComboBoxModel<String>) selectAll.getModel();
        JComboBox<String> comboBox =  getComboBox(hostId,name,type);
        // The current choice is kept by name. index counts the matching sets in iteration order,
        // offset by one for "Default"; if "MySet" is the second set holding this ROM, index is 2.
        // A set that no longer holds the ROM falls back to 0.
        String currentlySelected = Objects.requireNonNull(comboBox.getSelectedItem()).toString();
        int index = 0;
        int count = 0;
        comboBox.removeAllItems();
        comboBox.addItem("Default");
        String romName = name + '_' + type;
        for(Map.Entry<String, Map<String,File>> entry : ROMHandler.romList.entrySet()) {
            if(entry.getValue().containsKey(romName)) {
                count++;
                if(entry.getKey().equals(currentlySelected))
                    index = count;
                comboBox.addItem(entry.getKey());
                // The select-all box gathers every set that holds any ROM of this host, each name
                // once.
                if(selectAllModel.getIndexOf(entry.getKey()) < 0)
                    selectAll.addItem(entry.getKey());
            }
        }
        // A chooser is enabled only when at least one set besides Default holds its ROM.
        comboBox.setEnabled(comboBox.getModel().getSize() > 1);
        comboBox.setSelectedIndex(index);
        comboBox.setEnabled(comboBox.getModel().getSize() > 1);
    }

    public static JComboBox<String> getSelectAllComboBox(String hostId) {
        String id = "selectROMSet_" + hostId;
        if(comboBox.containsKey(id))
            return comboBox.get(id);
        JComboBox<String> newComboBox = new JComboBox<>();
        comboBox.put(id,newComboBox);
        newComboBox.setEnabled(false);
        newComboBox.addItem("Default");
        // Choosing a set in the select-all box pushes that name into every per-ROM chooser of the
        // host through applyAll.
        newComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
                applyAll(hostId,Objects.requireNonNull(newComboBox.getSelectedItem()).toString());                    
        });
        return newComboBox;
    }

    /**
     * Built once per host from the c128 ROM types. list collects each host_type key whose ROM
     * offers revisions, and the box shows the union of their revision names.
     */
    public static JComboBox<String> getRevisionComboBox(String hostId) {
        String id = "revision_" + hostId;
        if(comboBox.containsKey(id))
            return comboBox.get(id);
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        JComboBox<String> newComboBox = new JComboBox<>(model);
        List<String> list = new ArrayList<>();
        for(String type : ROMHandler.c128ROMs[1]) {
            String romset = hostId + '_' + type;
            if(ROMHandler.roms.containsKey(romset) 
                    && ROMHandler.roms.get(romset).revisionAvailable) {
                    ROMHandler.ROM rom = ROMHandler.roms.get(romset);
                    for(Map.Entry<String, String> entry : rom.revision.entrySet()) {
                        if(!list.contains(romset))
                            list.add(romset);
                        if(model.getIndexOf(entry.getKey()) < 0)
                            newComboBox.addItem(entry.getKey());
                    }
            }
        }
        comboBox.put(id, newComboBox);
        newComboBox.setEnabled(true);
        newComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                for (String romset : list) {
                    ROMHandler.ROM rom = ROMHandler.roms.get(romset);
                    rom.setRevision(Objects.requireNonNull(newComboBox.getSelectedItem()).toString());
                    String[] b = romset.split("_");
                    // Splitting "host_type" gives the host as the name part and the type. That ROM
                    // is reloaded as "default" only when its own chooser is on Default, so a
                    // chosen custom set is kept.
                    if (b.length == 2 && getComboBox(hostId, b[0], b[1]).getSelectedIndex() == 0)
                        ROMHandler.updateROM(hostId, b[0], "default", b[1]);
                }
            }
        });
        return newComboBox;
    }

    private static JComboBox<String> getComboBox(String id) {
        if(comboBox.containsKey(id))
            return comboBox.get(id);
        // New single-ROM choosers start disabled, holding only "Default", until updateComboBox
        // finds a set for them.
        JComboBox<String> newComboBox = new JComboBox<>(new String[]{"Default"});
        comboBox.put(id,newComboBox);
        newComboBox.setEnabled(false);
        return newComboBox;
    }

    private static JComboBox<String> getComboBox(String hostId, String name, String type) {
        return getComboBox(hostId + '_' + name + '_' + type);
    }

    public static JComboBox<String> getComboBoxWithListener(String hostId, String name, String type) {
        JComboBox<String> newComboBox = getComboBox(hostId, name, type);
        // Choosing an entry, "Default" included, asks ROMHandler to load that set's file for this
        // one ROM.
        newComboBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
                ROMHandler.updateROM(hostId, name, Objects.requireNonNull(newComboBox.getSelectedItem()).toString(), type);
        });
        return newComboBox;
    }

    static void clearSelectAll(String hostId) {
        JComboBox<String> selectAll = getSelectAllComboBox(hostId);
        selectAll.removeAllItems();
        selectAll.addItem("Default");
    }

    static void enableSelectAll(String hostId) {
        JComboBox<String> selectAll = getSelectAllComboBox(hostId);
        selectAll.setEnabled(selectAll.getModel().getSize() > 1);
    }

    /**
     * The select-all boxes are emptied first so the per-ROM rebuilds can refill them, and enabled
     * only after all of them ran. c128 gets c64, drive and c128 ROMs; vic20 gets vic20 and drive
     * ROMs.
     */
    static void updateROMS() {
        clearSelectAll("c64");
        clearSelectAll("c128");
        clearSelectAll("vic20");
        updateC64("c64");
        updateC64("c128");
        updateComboBox("c128",ROMHandler.c128ROMs);
        updateComboBox("vic20",ROMHandler.driveROMs);
        updateComboBox("vic20",ROMHandler.vic20ROMs);
        enableSelectAll("c64");
        enableSelectAll("c128");
        enableSelectAll("vic20");
    }

    static void updateC64(String hostId) {
        updateComboBox(hostId,ROMHandler.c64ROMs);
        updateComboBox(hostId,ROMHandler.driveROMs);
    }

    static void updateComboBox(String hostId, String[][] roms) {
        String system = roms[0][0];
        for(String type : roms[1])
            updateComboBox(hostId, system, type);
    }

    /**
     * Unknown hosts are ignored. A non-editable JComboBox keeps its current entry when
     * setSelectedItem gets a name it lacks, so only ROMs held by the chosen set change.
     */
    static void applyAll (String hostId, String romset) {
        String[][][] list;
        switch(hostId) {
            case "c64":
                list = new String[][][] {ROMHandler.c64ROMs,ROMHandler.driveROMs};
                break;
            case "c128":
                list = new String[][][] {ROMHandler.c64ROMs,ROMHandler.c128ROMs,ROMHandler.driveROMs};
                break;
            case "vic20":
                list = new String[][][] {ROMHandler.vic20ROMs,ROMHandler.driveROMs};
                break;
            default:
                return;
        }
        for(String[][] roms : list) {
            String system = roms[0][0];
            for(String type : roms[1]) {
                JComboBox<String> comboBox = getComboBox(hostId,system,type);
                comboBox.setSelectedItem(romset);
            }
        }
    }
}
