package org.lorrotra.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.EditorKit;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

import jeditor.KeywordManager;

import org.lorrotra.CodeDocument;

/*****************************************************************************
 **
 **  Text-based code display.
 **
 *****************************************************************************/

public
class TextCodeDisplay extends CodeDisplay {
  /** The document in which this display resides. */
  CodeDocument codeDocument;

  /** The editor pane which handles text editing */
  JEditorPane jepEditor;


  /**
   * Creates a new instance of TextCodeDisplay.
   * @param document CodeDocument
   * @param sKeywordFile
   * @param eKit
   * @param exts
   */
  public
  TextCodeDisplay(CodeDocument document, String sKeywordFile, EditorKit eKit, String[] exts) {
    // TextCodeDisplay: a JEditorPane editor with a row header showing line numbers, 4-character
    // tabs and keyword highlighting loaded from a resource.
    super(exts);
  
    codeDocument = document;
  
    setLayout(new BorderLayout());
  
    jepEditor = new JEditorPane() {
      // If narrower than the parent, widen to the parent's width
      public void setSize(Dimension d) {
        // Keeps short lines full width so the editor fills the viewport; needs a parent at sizing
        // time.
        if (d.width < getParent().getSize().width) {
          d.width = getParent().getSize().width;
        }
        super.setSize(d);
      }
    };
    jepEditor.setFont(new Font("Courier New", 
                              Font.PLAIN, 
                              12));
  
    add(jepEditor, BorderLayout.CENTER);
  
    // Keywords must load before the editor kit is installed so highlighting uses them from the
    // start.
    KeywordManager.loadKeywordFile(getClass().getResourceAsStream(sKeywordFile));
    jepEditor.setEditorKit(eKit);
  
    // Set scroll speed
    codeDocument.getVerticalScrollBar().setUnitIncrement(jepEditor.getFontMetrics(jepEditor.getFont()).getHeight());
  
    // Tabs are set after the kit so they apply to that kit's document, which must be a
    // DefaultStyledDocument.
    this.setTabs(jepEditor, 4);
  
    // Handles refreshing the row header
    this.addDocumentListener(new DocumentListener() {
        @Override
        public void
        insertUpdate(DocumentEvent e) {
          codeDocument.getRowHeader().repaint();
        }


        @Override
        public void
        removeUpdate(DocumentEvent e) {
          codeDocument.getRowHeader().repaint();
        }


        @Override
        public void
        changedUpdate(DocumentEvent e) {
          codeDocument.getRowHeader().repaint();
        }
      });
  
    jepEditor.getDocument().addUndoableEditListener(this);
  
    JLabel rowHeader = new JLabel() {
      private final int MIN_CHAR_WIDTH = 2;

      private final int MARGIN_PX = 3;

      private final Color LINE_COLOR = Color.BLACK;

      // Initialized at construction, when jepEditor is already set.
      private JEditorPane editor = getEditorPane();


      @Override
      public Dimension
      getPreferredSize() {
        // Width follows the line count digits, height follows the editor, so the header scrolls in
        // step with the text.
        Dimension d = new Dimension(calculateWidth() + 2 * MARGIN_PX, editor.getHeight());

        setPreferredSize(d);
        // Invalidating the parent makes the scroll pane relayout when the digit count grows.
        getParent().invalidate();

        return d;
      }


      @Override
      public void
      paintComponent(Graphics g) {
        super.paintComponent(g);

        Font oldFont = g.getFont();
        Font ft = jepEditor.getFont();
        FontMetrics fm = jepEditor.getFontMetrics(ft);
        String s = editor.getText();

        g.setFont(ft);

        int lineNum = 1;
        int y = fm.getHeight();

        // Draw line nums
        for (int i = 0; i <= s.length(); ++i) {
          if ((i == s.length()) || (s.charAt(i) == '\n'))
          {
            String line = Integer.toString(lineNum);
            g.drawString(line, getWidth() - fm.stringWidth(line) - MARGIN_PX, y);

            y += fm.getHeight();
            lineNum++;
          }
        }

        // Draw line separating row header and text editor
        Color c = g.getColor();

        g.setColor(LINE_COLOR);

        Rectangle bounds = getBounds();
        Rectangle vis = getVisibleRect();

        g.drawLine(bounds.x + bounds.width - 1, vis.y, bounds.x + bounds.width - 1, vis.y + vis.height);

        g.setColor(c);

        g.setFont(oldFont);
      }


      private int
      calculateWidth() {
        FontMetrics fm = editor.getFontMetrics(editor.getFont());
        String text = editor.getText();
        int lines = 0;

        for (int i = 0; i < text.length(); ++i) {
          if (text.charAt(i) == '\n')
          {
            lines++;
          }
        }

        // The last line's number is one more than the count of newlines.
        String s = Integer.toString(lines + 1);
        int width;

        // At least two maximum-width characters are reserved, so the header does not resize until
        // line 100.
        if (s.length() <= MIN_CHAR_WIDTH)
        {
          width = fm.getMaxAdvance() * MIN_CHAR_WIDTH;
        }
        else
        {
          width = fm.stringWidth(s);
        }

        return width;
      }
    };

    // Need this for the row header to show
    codeDocument.setRowHeaderView(rowHeader);
  }


  public void
  addDocumentListener(DocumentListener dl) {
    jepEditor.getDocument().addDocumentListener(dl);
  }


  /**
   * Selects the specified text.
   * @param start int
   * @param end int
   */
  public void
  select(int start, int end) {
    jepEditor.select(start, end);
    jepEditor.getCaret().setSelectionVisible(true);
  }

  /**
   * Returns the actions present in the JEditorPane.
   * @return Action[]
   */
  public Action[]
  getActions() {
    return jepEditor.getActions();
  }

  /**
   * Returns the contained text.
   * @return String
   */
  public String
  getText() {
    return jepEditor.getText();
  }


  public String
  getSelection() {
    return jepEditor.getSelectedText();
  }


  /**
   * Sets the contained text to the specified string.
   * @param text String
   */
  public void
  setText(String text) {
    jepEditor.setText(text);
    jepEditor.setCaretPosition(0);

    super.setText(text);
  }


  /** Finds the next instance of the string starting at the current caret position.
   * If none is detected, finds and selects the first instance. Returns false
   * if the specified text cannot be found.
   *
   * @param text
   * @return true if the text was found and selected
   */
  public boolean
  find(String text) {
    String sText = jepEditor.getText();

    // Search starts at the caret, which after a selection is its end, so the same match is not
    // found twice; otherwise wraps to the start.
    int index = sText.indexOf(text, jepEditor.getCaretPosition());

    if (index < 0)
    {
      index = sText.indexOf(text);
      if (index < 0)
      {
        return false;
      }
    }

    jepEditor.requestFocusInWindow();
    select(index, index + text.length());
    jepEditor.requestFocusInWindow();

    return true;
  }


  /** Performs a replacement of the current selection with the given string.
   *
   * @param text The replacement text.
   */
  public void
  replace(String text) {
    jepEditor.replaceSelection(text);
  }


  public boolean
  requestFocusInWindow() {
    return jepEditor.requestFocusInWindow();
  }


  /**
   * Returns the JEditorPane object within this TextCodeDisplay.
   * @return JEditorPane
   */
  protected JEditorPane
  getEditorPane() {
    return jepEditor;
  }


  /**
   * Sets the tab width for the given JEditorPane as measured in characters.
   * @param pane JEditorPane
   * @param numChars int
   */
  private void
  setTabs(JEditorPane pane, int numChars) {
    FontMetrics fm = pane.getFontMetrics(pane.getFont());
    int charWidth = fm.charWidth('w');
    int tabWidth = charWidth * numChars;

    // Only 20 tab stops are defined; for width 4 chars, stops sit at 4, 8, ... 80 character
    // widths.
    TabStop[] tabs = new TabStop[20];

    for (int j = 0; j < tabs.length; j++) {
      int tab = j + 1;
      tabs[j] = new TabStop(tab * tabWidth);
    }

    TabSet tabSet = new TabSet(tabs);
    SimpleAttributeSet attributes = new SimpleAttributeSet();

    StyleConstants.setTabSet(attributes, tabSet);
    // Applied to the text present now; the replace flag true drops other paragraph attributes.
    int length = pane.getDocument().getLength();
    ((DefaultStyledDocument) pane.getDocument()).setParagraphAttributes(0, length, attributes, true);
  }
}
