/*
 * FileLoader whose open dialog shows a preview panel to the right of the chooser. Each chooser
 * property change starts a SwingWorker that, when a file is selected and the dialog is visible,
 * loads it into the first format matching its suffix off the event thread. done then runs on the
 * event thread and calls preview or disablePreview. Subclasses provide the panel and those two
 * methods.
 */
package files;

import java.awt.BorderLayout;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public abstract class PreviewFileLoader extends FileLoader{
	public PreviewFileLoader(FileFormat[] formats, String title, File dir){
		super(formats, title, dir);
	}

	@Override
	protected JPanel createPanel(FileLoader.CustomJFileChooser chooser){
		JPanel preview=new JPanel(new BorderLayout());
		preview.setBorder(BorderFactory.createTitledBorder("Preview"));
		preview.add(getPreviewPanel(), BorderLayout.CENTER);

		JPanel panel=new JPanel(new BorderLayout());
		panel.add(preview, BorderLayout.EAST);
		panel.add(chooser, BorderLayout.CENTER);
		chooser.addPropertyChangeListener(evt -> {
			SwingWorker<File, Object> worker=new SwingWorker<File, Object>(){
				@Override
				protected File doInBackground(){
					File file=chooser.getSelectedFile();
					if(file!=null && chooser.dialogBox.isVisible())
						for(FileFormat format:formats)
							if(format.containsSuffix(file.toString())){
								// Locking the format stops workers from several events from mixing
								// one format's reset and buffer fill.
								synchronized(format){
									format.reset();
									format.prepareFileBuffer(file);
								}
								return file;
							}
					return null;
				}

				@SuppressWarnings("ConstantConditions")
				@Override
				protected void done(){
					try{
						// get does not block here because the task has already finished.
						File file=get();
						if(file==null)
							disablePreview();
						else
							preview(file);
					}
					catch(InterruptedException | ExecutionException e){
						e.printStackTrace();
					}
				}
			};
			worker.execute();
		});
		return panel;
	}

	protected abstract void disablePreview();

	protected abstract JComponent getPreviewPanel();

	protected abstract void preview(File df);
	
}
