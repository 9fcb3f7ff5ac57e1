/*
 * Shows the blocks of a tape image in a read-only Swing table with one of two layouts. Type 0 has
 * the columns Block, Block Type and Information; type 1 adds a marker column first and a start
 * position. preview reloads the rows from TAPImage.getBlockInfo, then puts back the column
 * renderers and fixed widths. selectBlock moves a "▶" marker through column 0.
 */
package model.spectrum.files;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class TapePreview {

	/**
	 * Holds a 1-based row number, so row index = currentBlock - 1.
	 */
	private int currentBlock = 0; // 0: no block selected

	private final int type;

	private final int columnWidths[];

	static final DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
	static final DefaultTableCellRenderer leftRenderer = new DefaultTableCellRenderer();

	static {
		centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		leftRenderer.setHorizontalAlignment(SwingConstants.LEFT);
	}

	private static final String columnNames[] = {"Block","Block Type","Information"};

	private static final String columnNamesType1[] = {" ","Block","Start Position","Block Type","Information"};

	private final DefaultTableModel tableModel;
	public final JTable table;
	public final JScrollPane scrollPane;

	public TapePreview(int type){
		this.type = type;
		// Only the leading columns get fixed widths; the last, Information, column takes the
		// remaining space.
		columnWidths = (type == 0 ? new int[]{40,150} : new int[]{20,40,150,150});

		tableModel = new DefaultTableModel(type == 0 ? columnNames : columnNamesType1,0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		table= new JTable(tableModel){
			{
				this.getTableHeader().setReorderingAllowed(false);
				setShowGrid(false);
				setIntercellSpacing(new Dimension(0, 0));
				setFillsViewportHeight(true);
			}
		};

		scrollPane = new JScrollPane(table);
		updateTableWidths();
	}

	public void preview(TAPImage previewImage) {
		int i = 0;
		// setDataVector makes the JTable rebuild its columns, which drops renderers and widths;
		// that is why both are set again below.
		tableModel.setDataVector(previewImage.getBlockInfo(type != 0),type == 0 ? columnNames : columnNamesType1);
		// For type 1, i walks columns 0..4 as left, center, center, left, left; for type 0,
		// columns 0..2 as center, left, left.
		if(type == 1) table.getColumnModel().getColumn(i++).setCellRenderer(leftRenderer);
		table.getColumnModel().getColumn(i++).setCellRenderer(centerRenderer);
		if(type == 1) table.getColumnModel().getColumn(i++).setCellRenderer(centerRenderer);

		table.getColumnModel().getColumn(i++).setCellRenderer(leftRenderer);
		table.getColumnModel().getColumn(i).setCellRenderer(leftRenderer);
		updateTableWidths();
	}

	void updateTableWidths(){
		int i = 0;

		// Min, max and preferred are made equal, which pins each listed column so the user cannot
		// resize it.
		for(int width : columnWidths){
			final TableColumn column = table.getColumnModel().getColumn(i++);
			column.setMinWidth(width);
			column.setMaxWidth(width);
			column.setPreferredWidth(width);
		}
	}

	public void selectBlock(int block){
		if(block != currentBlock){
			// The row-count checks skip block numbers outside the current table. Example: moving
			// from block 1 to 3 blanks row 0 and marks row 2.
			if(currentBlock > 0 && currentBlock <= tableModel.getRowCount())
				tableModel.setValueAt(" ", currentBlock - 1, 0);
			if(block > 0 && block <= tableModel.getRowCount())
				tableModel.setValueAt("\u25b6", block - 1, 0);
			currentBlock = block;
		}
	}

}
