/*
 * Builds Swing actions and file chooser dialogs for loading and saving through a set of
 * FileFormats. The constructor merges every format's suffixes into one filter and creates the save
 * action. chooser and getAction store what they build in the action map under string keys, so each
 * object is made once. Approving a file runs processExtension, which sets filename and
 * current_file_type; load or writeToFile then hand off to that format. Subclasses change behavior
 * through the prepare hooks, newFile, saveFilter, allowFilterAll and createPanel.
 */
package files;

import app.Application;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

// this class contains the convenience methods for file selections / interactions
public class FileLoader{

	public static class JFileChooserWithSystemLookAndFeel extends JFileChooser{
		@Override
		public void updateUI(){
			// The global look and feel switches to the system one only while the chooser builds
			// its UI, then goes back so the rest of the application keeps its own.
			LookAndFeel lookAndFeel=UIManager.getLookAndFeel();
			try{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch(ClassNotFoundException | InstantiationException | UnsupportedLookAndFeelException | IllegalAccessException e1){
				e1.printStackTrace();
			}
			super.updateUI();
			try{
				UIManager.setLookAndFeel(lookAndFeel);
			}
			catch(UnsupportedLookAndFeelException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds choosers under "chooser_<n>" and actions under "<type>_<device>", e.g. "1_0".
	 */
	Map<String, Object> action=new HashMap<>();
	private FileFormat current_file_type;
	protected String filename="";
	public File directory;

	protected final FileFormat[] formats;
	private final String[] suffixes;
	protected final FileNameExtensionFilter filter;
	protected FileNameExtensionFilter currentFilter;

	protected static final Icon insert_icon=Application.getAppIcon("assets/images/size16/Open.gif");
	protected static Icon new_icon=Application.getAppIcon("assets/images/size16/New.gif");
	protected static Icon save_icon=Application.getAppIcon("assets/images/size16/Save.gif");
	protected static Icon save_as_icon=Application.getAppIcon("assets/images/size16/SaveAs.gif");

	public final Action save;

	final String title;

	public FileLoader(FileFormat[] formats, String title, File dir){
		this.formats=formats;
		directory=dir;
		this.title=title;
		// The set drops suffixes that several formats share; its order is not fixed.
		Set<String> set=new HashSet<>();
		for(FileFormat format:formats)
			Collections.addAll(set, format.suffixes);
		suffixes=set.toArray(new String[0]);
		// currentFilter starts as the combined filter and is set again by the load and save
		// actions before each popup.
		currentFilter=filter=createFileExtensionFilter(title, suffixes);
		save=new AbstractAction("Save "+title, save_icon){
			@Override
			public void actionPerformed(ActionEvent e){
				writeToFile();
			}
		};
	}

	public Action getAction(int actionType){
		return getAction(actionType, 0);
	}

	public CustomJFileChooser chooser(int action){
		String id="chooser_"+action;
		if(this.action.containsKey(id))
			return (CustomJFileChooser)this.action.get(id);
		CustomJFileChooser chooser;
		// Action 1 builds an open chooser that loads on approve; any other value builds a save
		// chooser that writes on approve.
		if(action==1){
			chooser=new CustomJFileChooser(title){
				@Override
				public void processFile(){
					super.processFile();
					load();
				}
			};
			chooser.createUI(createPanel(chooser));
		}
		else{
			chooser=new CustomJFileChooser(title){
				@Override
				public void processFile(){
					super.processFile();
					writeToFile();
				}
			};
			chooser.createUI(createSavePanel(chooser));
		}
		this.action.put(id, chooser);
		return chooser;
	}

	public Action getAction(int actionType, int deviceNumber){
		// deviceNumber only separates cache keys here; unsupported types return null and are not
		// cached.
		String id=actionType+"_"+deviceNumber;
		if(action.containsKey(id))
			return (Action)action.get(id);
		Action newAction;
		switch(actionType){
		case 0:
			newAction=newFileAction(deviceNumber);
			break;
		case 1:
			newAction=loadFile(deviceNumber);
			break;
		case 3:
			newAction=saveAs(deviceNumber);
			break;
		default:
			return null;
		}
		action.put(id, newAction);
		return newAction;
	}

	protected Action newFileAction(int device){
		return new AbstractAction("New "+title, new_icon){
			@Override
			public void actionPerformed(ActionEvent e){
				newFile();
			}
		};
	}

	protected Action loadFile(int deviceNumber){
		// The chooser is built when the action is created and shared through the cache.
		CustomJFileChooser openFileChooser=chooser(1);
		return new AbstractAction((title.equals("")?"Open...":"Load "+title),
				insert_icon){
			@Override
			public void actionPerformed(ActionEvent e){
				// The filter is reset before the popup because saving may have replaced it.
				currentFilter=filter;
				prepareForLoad();
				openFileChooser.popupFileSelector(title.equals("")?"Open...":"Load "+title, "Load");
			}
		};
	}

	public Action saveAs(int deviceNumber){
		CustomJFileChooser saveFileChooser=chooser(2);
		return new AbstractAction("Save "+(title.equals("")?"as...":title),
				save_as_icon){
			@Override
			public void actionPerformed(ActionEvent e){
				currentFilter=saveFilter();
				prepareForSave();
				saveFileChooser.popupFileSelector("Save", "Save");
			}
		};
	}

	// override these methods to provide extra functionality whenever the file chooser is opened
	public void prepareForLoad(){}
	public void prepareForSave(){}

	/**
	 * E.g. "Disk" with {"d64","g64"} gives the description "Disk (*.d64,*.g64)".
	 */
	public static FileNameExtensionFilter createFileExtensionFilter(String title, String[] suffixes){
		StringBuilder t=new StringBuilder(title+" (");
		for(int s=0;s<suffixes.length;s++)
			t.append("*.").append(suffixes[s]).append(s<suffixes.length-1?",":")");

		return new FileNameExtensionFilter(t.toString(), suffixes);
	}

	protected void writeToFile(){
		// Needs processExtension to have run so that a format is chosen.
		current_file_type.write(filename);
	}

	protected void newFile(){
	}

	protected FileNameExtensionFilter saveFilter(){
		return filter;
	}

	public class CustomJFileChooser extends JFileChooserWithSystemLookAndFeel{
		public final JDialog dialogBox;

		CustomJFileChooser(String title){
			dialogBox=(new JOptionPane()).createDialog("Choose "+title);
			// Any chooser action hides the dialog, but only approval processes the file.
			addActionListener(e -> {
				if(e.getActionCommand().equals("ApproveSelection"))
					processFile();
				dialogBox.setVisible(false);
			});
		}

		void createUI(JPanel panel){
			dialogBox.setContentPane(panel);
			dialogBox.setResizable(true);
			dialogBox.revalidate();
			dialogBox.pack();
			dialogBox.setMinimumSize(dialogBox.getPreferredSize());
		}

		public void popupFileSelector(String title, String approve_button){
			setDialogTitle(title);
			setApproveButtonText(approve_button);
			setAcceptAllFileFilterUsed(allowFilterAll());
			// Filters are cleared before the current one is set; the last filename is preselected.
			resetChoosableFileFilters();
			setFileFilter(currentFilter);
			setCurrentDirectory(directory);
			if(!filename.equals(""))
				setSelectedFile(new File(filename));
			dialogBox.setVisible(true);
		}

		public void processFile(){
			// The directory is kept for the next popup.
			directory=getCurrentDirectory();
			processExtension(getSelectedFile());
		}
	}

	protected boolean allowFilterAll(){
		return false;
	}

	/**
	 * A name matching no format gets the first format and that format's first suffix.
	 */
	public void processExtension(File file){
		filename=file.toString();
		System.out.println(filename);
		boolean suffix_exists=false;
		// The first format whose suffix matches wins; containsSuffix lowercases the name first.
		for(FileFormat format:formats)
			if(format.containsSuffix(filename)){
				suffix_exists=true;
				current_file_type=format;
				break;
			}
		if(!suffix_exists){
			filename=filename+"."+(formats[0].suffixes[0]);
			current_file_type=formats[0];
		}
	}

	protected JPanel createPanel(CustomJFileChooser chooser){
		JPanel box=new JPanel(new BorderLayout());
		box.add(chooser, BorderLayout.CENTER);
		return box;
	}

	private JPanel createSavePanel(JFileChooser chooser){
		JPanel box=new JPanel(new BorderLayout());
		box.add(chooser, BorderLayout.CENTER);
		return box;
	}

	public void load(){
		// Passes the chosen path to the format chosen for it.
		current_file_type.prepareFileBuffer(filename);
	}

}
