package org.lorrotra.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.lorrotra.common.CompilerMessage;

/**
 * A single instance paints every cell. Each call to getTableCellRendererComponent overwrites the
 * message and selection state before painting.
 */
public class CompilerTableCellRenderer
  extends JComponent
  implements TableCellRenderer
{
  private final static int LEFT_MARGIN = 8;
  private final static int RIGHT_MARGIN = 8;
  private final static int LINE_SPACING = 2;
  
  // Background colors for table cells.
  private Color messageColor = new Color(211, 237, 255);
  private Color warningColor = new Color(248, 243, 204);
  private Color errorColor = new Color(255, 206, 220);
  private Color defaultColor = new Color(238, 238, 238);
  private Color hiliteColor = new Color(61, 128, 223);
  
  /** Compiler message that we're rendering */
  private CompilerMessage message = null;
  /** True if the cell is selected */
  private boolean bIsSelected = false;
  
  public CompilerTableCellRenderer() {
  }
  
  
  /***************************************************************
   * @implements TableCellRenderer
   * @param table The table that is requesting the component.
   * @param msg The value of the cell to be rendered
   * @param isSelected True if the cell is to be rendered with the selection
   *        highlighted.
   * @param hasFocus True if the cell has the focus.
   * @param row The row of the table cell being rendered
   * @param column The column of the table cell being rendered
   * @return A Component object containing an customized visual representation
   * of a table cell's state.
   ***************************************************************/
  public Component getTableCellRendererComponent(
						 JTable table,
						 Object msg,
						 boolean isSelected,
						 boolean hasFocus,
						 int row,
						 int column)
  {
    // Cells must hold CompilerMessage values; any other type fails this cast.
    message = (CompilerMessage) msg;
    setFont(table.getFont());
    bIsSelected = isSelected;
    
     // The full text goes in the tooltip because painted lines may be cut with an ellipsis.
     this.setToolTipText(message.toString());
    
     // Returns null before the table has a graphics context, and the size is then left alone.
     Dimension rowSize = calculatePreferredSize(table.getGraphics());
     if(rowSize != null) {
       // Every row takes the measured height; setting it only on change avoids extra relayouts
       // during rendering.
       if(table.getRowHeight() != rowSize.height) {
	 table.setRowHeight(rowSize.height);
       }
       if(table.getWidth() < rowSize.width) {
	 table.setMinimumSize(new Dimension(rowSize.width, table.getHeight()));
       }
     }
    return this;
  }
  
  /**
   * @return The background color that should be rendered for the table cell.
   * This is dependent on whether or not the cell is selected and the severity
   * of the message being rendered in the cell.
   */
  public Color getBackground() {
    // Selection wins over severity colouring.
    if(bIsSelected) {
      return hiliteColor;
    } else {
      // Any type other than error, warning or message gets the neutral grey.
      switch(getType()) {
      case CompilerMessage.ERROR:
	return errorColor;
      case CompilerMessage.WARNING:
	return warningColor;
      case CompilerMessage.MESSAGE:
	return messageColor;
      default:
	return defaultColor;
      }
    }
  }
  
  /**
   * Does nothing; the renderer is only used for painting.
   */
  public void validate() {
  }
  
  /**
   * Does nothing; the renderer is only used for painting.
   */
  public void revalidate() {
  }
  
  /**
   * The renderer always paints its whole background.
   */
  public boolean isOpaque() {
    return true;
  }
  
  /**
   * Ignored; the background is derived from the message type and selection.
   */
  public void setBackground(Color c) {
  }
  

  /**
   * Getter method for the line number of the compiler message we're representing.
   * @return The line number as a string, or a blank string when there is no
   * current compiler message assigned to the renderer.
   */
  public String getLine() {
    return message != null ? Integer.toString(message.getLine()) : " ";
  }
  
  /**
   * Getter method for the compiler message text we're representing.
   * @return The compiler message text. If no compiler message is assigned,
   * a blank string is returned.
   */
  public String getMessage() {
    return message != null ? message.getMessage() : " ";
  }
  
  /**
   * @return The filename of the message we're representing. A blank string is returned
   * if no compiler message has been assigned.
   */
  public String getFilename() {
    return message != null ? message.getSource() : " ";
  }
  
  /**
   * @return The severity of compiler message we're representing; the message
   *         severity when no compiler message is assigned.
   */
  public int getType() {
    // With no message assigned this falls back to MESSAGE, so the cell paints as a plain
    // message.
    return message != null ? message.getType() : CompilerMessage.MESSAGE;
  }
  
  /**
   * Getter method for the severity of the compiler message we're representing.
   * @return A string representation of the type of compiler message this renderer
   * is for. Generally, that is "Error: " for errors, "Warning: " for warnings, and
   * "Message: " for nominal messages.
   */
  public String getTypeString() {
    switch(getType()) {
    case CompilerMessage.ERROR:
      return "Error: ";
    case CompilerMessage.WARNING:
      return "Warning: ";
    default :
      return "Message: ";
    }
  }
  
  /**
   * Render this object as a component in a JTableModel. We're going for a look like this:
   * <PRE>
   * Type: What happened
   * Line: line number (if available)
   * Source: file that caused it
   * </PRE>
   * @param g The Graphics object to use during the rendering of this table component object.
   */
  public void paintComponent(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;
    
    g2d.setFont(getFont());
    FontMetrics fm = g2d.getFontMetrics();
    Rectangle rect = getBounds();
    // Bounds are relative to the parent; painting happens in local coordinates, so the origin is
    // reset to 0,0.
    rect.setLocation(0,0);
    
    // Erase the background of the component
    g2d.setColor(getBackground());
    g2d.clearRect(rect.x, rect.y, rect.width, rect.height);
    // The clear resets the area and the fill paints the severity or selection colour over it.
    g2d.fillRect(rect.x, rect.y, rect.width, rect.height);
    
    // Set the text color to black.
    g2d.setColor(Color.BLACK);
    String message = null;
    Rectangle msgBounds = null;
    // Text may use the width minus 8 pixels on each side.
    int rectWidth = (rect.width - LEFT_MARGIN - RIGHT_MARGIN);
    
    // Message:
    message = getTypeString() + getMessage();
    message = createValidMessage(message, rectWidth, g2d, fm);
    msgBounds = fm.getStringBounds(message, g).getBounds();
    g2d.drawString(message,
		   LEFT_MARGIN,
		   msgBounds.height);
    // Each later line sits one text height plus 2 pixels below the one before.
    int offset = msgBounds.height + LINE_SPACING;
    
    // Line:
    message = createValidMessage("Line: " + getLine(), rectWidth, g2d, fm);
    msgBounds = fm.getStringBounds(message, g).getBounds();
    msgBounds.setLocation(LEFT_MARGIN, offset);
    g2d.drawString(message,
		   msgBounds.x,
		   msgBounds.y + msgBounds.height);
    offset += msgBounds.height + LINE_SPACING;
    
    // Source:
    message = createValidMessage("Source: " + getFilename(), rectWidth, g2d, fm);
    msgBounds = fm.getStringBounds(message, g).getBounds();
    msgBounds.setLocation(LEFT_MARGIN, offset);
    g2d.drawString(message,
		   msgBounds.x,
		   msgBounds.y + msgBounds.height);
  }
  
  /**
   * Truncate a message so that it will fit in a space that is 'sizeOfView' wide.
   * If no truncation was necessary, the message is rendered unchanged, without
   * the ellipse.
   * @param msg The message to be rendered.
   * @param sizeOfView The width of the area to render the message in.
   * @param g The graphics object to use for the rendering.
   * @param fm The font metrics object to use for representing the actual pixel
   *           width of the message being rendered.
   */
  private String createValidMessage(String msg, int sizeOfView, Graphics g, FontMetrics fm) {
    // Generate an ellipse string
    String delim = "...";
    Rectangle2D msgr = fm.getStringBounds(msg, g);
    // If the provided message either fits exactly or there's a little extra room,
    // leave the message unchanged and return.
    if(msgr.getBounds().width <= sizeOfView) 
    {
      return msg;
    }
    
    // Truncate the message one character at a time until it fits, with the
    // ellipse appended. The user can always use the tooltip to get to the
    // whole message.
    int lastIdx = msg.length() - delim.length();
    String local = null;
    while(msgr.getBounds().width > sizeOfView)
    {
      // If lastIdx == 0, just exit because we don't even
      // have room to show part of the string.
      if(lastIdx == 0) {
	// Nothing of the text fits alongside the ellipsis, so only "..." is shown.
	return delim;
      }
      local = msg.substring(0, lastIdx) + delim;
      msgr = fm.getStringBounds(local, g);
      msg = local;
      lastIdx--;
    }
    return msg;
  }
  
  /**
   * Calculate the size of the rendered strings.
   */
  private Dimension calculatePreferredSize(Graphics g) {
    // Order matches the painted lines: type and message, source, line.
    String [] stringArr = { getTypeString() + getMessage(), getFilename(), getLine() };
    
    if(g == null) {
      return null;
    }
    FontMetrics fm = g.getFontMetrics();
    
    Rectangle rect = null;
    // Space the three elements vertically.
    int height = LINE_SPACING * (stringArr.length - 1);
    // The minimum width is the two margins.
    int width = LEFT_MARGIN + RIGHT_MARGIN;
    
    // Measure each string.
    for(int i = 0; i < stringArr.length; i++) {
      if(stringArr[i] == null) {
	// A null message or source is measured as empty so getStringBounds receives a string.
	stringArr[i] = "";
      }
      rect = fm.getStringBounds(stringArr[i], g).getBounds();
      if(rect.width + LEFT_MARGIN + RIGHT_MARGIN > width) {
	width = rect.width + LEFT_MARGIN + RIGHT_MARGIN;
      }
      height += rect.height;
    }
    
    // Create some extra height.
    height += rect.height >> 1;
    return new Dimension(width, height);
  }
}
