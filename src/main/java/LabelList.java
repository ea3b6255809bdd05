/*
 * Holds a fixed number of labels with one selected entry and paints them through
 * CGFootball.drawText in three layouts: the whole list, a window anchored on the selection, or a
 * scrolling window. Public indices are 1-based, while the array and the selection are 0-based
 * inside. Row positions are offsets from the owner's originX and originY. The canvas's blinkOn
 * flag picks bright or dim yellow for the highlight bar.
 */
import javax.microedition.lcdui.Graphics;

public final class LabelList
{
	//members
	private final CGFootball owner;
	private int labelCount;
	private int selected;
	private int visibleRows;
	private int labelOffsetX;
	private int labelOffsetY;
	private String[] labels;
	private int rowSpacing;
	//methods
	public LabelList(CGFootball owner, int count, int labelX, int labelY, int visible, int unused1, int rowHeight, int unused2)
	{
		this.owner = owner;
		selected = 0;
		labelCount = count;
		visibleRows = visible;
		labelOffsetX = labelX;
		labelOffsetY = labelY;
		rowSpacing = rowHeight;
		// Every slot starts null and must be filled through setLabel, because each paint method
		// passes its labels to drawText, which calls toCharArray on them.
		labels = new String[labelCount];
	}
	public final void setLabel(int index, String label)
	{
		// index is 1-based, so setLabel(1, ...) fills labels[0].
		labels[index - 1] = new String(label);
	}
	public final int getSelectedIndex()
	{
		return selected + 1;
	}
	/**
	 * Moves down one row and stops at the last label rather than wrapping; selectPrevious stops at
	 * the first in the same way.
	 */
	public final void selectNext()
	{
		selected++;
		if (selected >= labelCount)
		{
			selected = labelCount - 1;
		}
	}
	public final void selectPrevious()
	{
		selected--;
		if (selected < 0)
		{
			selected = 0;
		}
	}
	/**
	 * Takes a 1-based index and does no range check.
	 */
	public final void setSelectedIndex(int index)
	{
		selected = index - 1;
	}
	public final void paintList(Graphics g)
	{
		for (int i = 0; i < labelCount; i++)
		{
			if (i == selected)
			{
				if (owner.canvas.blinkOn)
				{
					g.setColor(255, 255, 0);
				}
				else
				{
					g.setColor(170, 170, 0);
				}
				// The bar starts 2 pixels above the text row and is 14 pixels tall.
				g.fillRect(owner.highlightX, owner.originY + labelOffsetY - 2 + i * rowSpacing, owner.highlightWidth, 14);
			}
			g.setColor(0, 0, 0);
			owner.drawText(g, labels[i], owner.originX + labelOffsetX, owner.originY + labelOffsetY + i * rowSpacing, 0);
		}
	}
	public final void paintCentered(Graphics g)
	{
		if (owner.canvas.blinkOn)
		{
			g.setColor(255, 255, 0);
		}
		else
		{
			g.setColor(170, 170, 0);
		}
		// The selection is always drawn at the first-row position, with earlier labels stacked
		// above it and later ones below.
		g.fillRect(owner.highlightX, owner.originY + labelOffsetY - 2, owner.highlightWidth, 14);
		// With visibleRows 5 this draws up to 2 labels above. The lower loop stops before
		// selected+2, so only 1 label is drawn below.
		for (int i = selected - 1; i >= selected - (visibleRows / 2); i--)
		{
			if (0 <= i)
			{
				g.setColor(0, 0, 0);
				owner.drawText(g, labels[i], owner.originX + labelOffsetX, owner.originY + labelOffsetY - rowSpacing * (selected - i), 0);
			}
		}
		g.setColor(0, 0, 0);
		owner.drawText(g, labels[selected], owner.originX + labelOffsetX, owner.originY + labelOffsetY, 0);
		for (int i = selected + 1; i < selected + (visibleRows / 2); i++)
		{
			if (i < labelCount)
			{
				g.setColor(0, 0, 0);
				owner.drawText(g, labels[i], owner.originX + labelOffsetX, owner.originY + labelOffsetY + rowSpacing * (i - selected), 0);
			}
		}
	}
	public final void paintScrolled(Graphics g)
	{
		int offset = 0;
		// With 10 labels and 5 rows: selected 9 gives offset 5 (rows 5-9). Selected 4 gives offset
		// 1, which puts the selection on the fourth row with one label below it. Selected 3 or
		// lower keeps offset 0.
		if (selected == labelCount - 1)
		{
			offset = labelCount - visibleRows;
		}
		else if (selected >= visibleRows - 1)
		{
			offset = selected - visibleRows + 2;
		}
		for (int i = 0; i < visibleRows; i++)
		{
			if (i + offset == selected)
			{
				if (owner.canvas.blinkOn)
				{
					g.setColor(255, 255, 0);
				}
				else
				{
					g.setColor(170, 170, 0);
				}
				g.fillRect(owner.highlightX, owner.originY + labelOffsetY - 2 + i * rowSpacing, owner.highlightWidth, 14);
			}
			g.setColor(0, 0, 0);
			// Needs labelCount to be at least visibleRows, or labels[i + offset] goes past the
			// array.
			owner.drawText(g, labels[i + offset], owner.originX + labelOffsetX, owner.originY + labelOffsetY + i * rowSpacing, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	//accessors
	public static final int setSelectedOf(LabelList o, int v) { o.selected = v; return v; }
	/**
	 * Returns the internal array itself, so callers can change labels in place.
	 */
	public static final String[] getLabelsOf(LabelList o) { return o.labels; }
}
