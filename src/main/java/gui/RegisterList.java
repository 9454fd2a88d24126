/*
 * Shows CPU registers in an SWT table with one row per register: a read-only caption "R<n>", an
 * editable start value and a read-only running value. Each RegisterUpdate method except
 * getStartupValue first checks for the display thread and, if called from another thread, re-posts
 * itself with asyncExec, so widget and collection access runs on that one thread. Entries live in
 * hmRegisters, keyed by register number. A refresh is startRegisterUpdate, then addRegister for
 * each register in use, then stopRegisterUpdate, which removes the rows that were not re-added.
 * bHex switches both formatting and parsing between hex and decimal.
 */
package gui;

import cpu.RegisterUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class RegisterList implements RegisterUpdate {
 /**
  * Per-register state reached from the map, from the table row and from the start and running
  * texts through setData, so listeners can get back to it from the event widget.
  */
 private class RegisterData {
  int iRegister      = 0;
  int iStartUpValue  = 0;
  /**
   * Kept by the modify listener so that leaving the start field with unparsable text can restore
   * the last value that parsed.
   */
  int iLastValidStartupValue  = 0;
  Text textStartup   = null;
  Text textValue     = null;
  Text textCaption   = null;
  TableItem tableLine= null;
 }
 /**
  * Set by modifyRegister and cleared by removeAllRegisters; while false, focusLost on a start
  * field does nothing.
  */
 private boolean bEnabled = true; 
 Display disp;  /* Synchronisation display */
 /**
  * The display's UI thread; each method compares the caller against it to decide whether to queue
  * itself instead.
  */
 Thread  tThisThread;  /* Synchronisation thread */
 HashMap<Integer, RegisterData> hmRegisters = new HashMap<Integer, RegisterData>();
 /**
  * Rows collected by startRegisterUpdate; addRegister takes out each one still in use and
  * stopRegisterUpdate removes what is left.
  */
 ArrayList<RegisterData> markedForDelete = new ArrayList<RegisterData>();
 Table tblRegisters;  
 boolean bHex = false;
 /**
  * The column order (caption, start, running) must match the editor column indexes 0, 1 and 2 used
  * in addRegister.
  */
 RegisterList(Composite c){
  disp = c.getDisplay();     /* Synchronisation display */
  bHex = false; 
  tThisThread = disp.getThread();
  tblRegisters = new Table(c, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
  tblRegisters.setLinesVisible (true);
  tblRegisters.setHeaderVisible (true);

  TableColumn column = new TableColumn (tblRegisters, SWT.NONE);
  column.setWidth (100);column.setResizable (true);
  column.setText("Register");
  column = new TableColumn (tblRegisters, SWT.NONE);
  column.setWidth (100);
  column.setResizable (true);
  column.setText("Start Value");
  column = new TableColumn (tblRegisters, SWT.NONE);
  column.setWidth (100);
  column.setResizable (true);
  column.setText("Running Value");
 }
 Composite getComposite(){return tblRegisters;}
 /**
  * Affects only later formatting and parsing; texts already shown keep their digits until they are
  * set again.
  */
 public void enableHexOutput(){bHex = true;}
 public void enableDezOutput(){bHex = false;}
 @Override
 public void addRegister(final int iRegister){
  // Called off the UI thread, the same call is queued on the display and this one returns at once,
  // so the row appears later rather than on return.
  if (Thread.currentThread() != tThisThread){
   disp.asyncExec (new Runnable() {
    @Override
    public void run() {addRegister(iRegister);}
   });
   return;
  }
  RegisterData rd = hmRegisters.get(iRegister);
  // An existing entry keeps its start value; one whose row was removed has null widgets and gets a
  // new row below.
  if (rd == null) rd = new RegisterData();  /* No data.. create a new */
  rd.iRegister = iRegister;   /* Register number */
  // Removal compares by the object itself, so only the mark that startRegisterUpdate set for this
  // same entry is dropped.
  markedForDelete.remove(rd); /* Don't delete this register */
  if (tblRegisters.isDisposed()) return; /* table already disposed */
  // A row that already has its widgets is left as it is, so adding a shown register again only
  // unmarks it.
  if (rd.textValue == null){
   /* Find the position for the new table entry */
   int iMax = tblRegisters.getItemCount();
   int iPos = iMax;
   // Rows stay sorted by caption text, not by number: with R1 and R2 shown, adding R10 stops at R2
   // because "R2".compareTo("R10") is positive, so R10 lands at index 1 between them.
   for (int i = 0; i < iMax; i++){
    TableItem ti = tblRegisters.getItem(i);
    RegisterData rdTemp = (RegisterData) ti.getData();
    if (rdTemp.textCaption.getText().compareTo("R" + iRegister) > 0){
     iPos = i; 
     break;
    }
   }
   rd.tableLine= new TableItem(tblRegisters, SWT.NONE, iPos);
   rd.tableLine.setData(rd);  /* Set the data for the data line of this table */
   TableEditor editor = new TableEditor(tblRegisters);
   rd.textCaption = new Text(tblRegisters, SWT.NONE);
   rd.textCaption.setText("R" + iRegister);
   rd.textCaption.setBackground(disp.getSystemColor (SWT.COLOR_GRAY));
   rd.textCaption.setEditable(false);
   editor.grabHorizontal = true;
   editor.grabVertical = true;
   editor.setEditor(rd.textCaption, rd.tableLine, 0);
   /* Edited Startup Value */
   editor = new TableEditor(tblRegisters);
   rd.textStartup = new Text(tblRegisters, SWT.NONE);
   rd.textStartup.setText(hexOrDez(rd.iStartUpValue));
   rd.textStartup.setData(rd);
   // Runs on each edit: text that parses turns black and becomes both the current and the last
   // valid start value; otherwise it turns red and the stored values stay.
   rd.textStartup.addModifyListener (
    new ModifyListener () {
     public void modifyText(ModifyEvent e) {
      RegisterData rd = (RegisterData)e.widget.getData();
      if (ValueOK(rd.textStartup.getText())){
       rd.textStartup.setForeground (disp .getSystemColor (SWT.COLOR_BLACK));
       rd.iLastValidStartupValue = parseValue(rd.textStartup.getText());
       rd.iStartUpValue = rd.iLastValidStartupValue;
      }else rd.textStartup.setForeground (disp .getSystemColor (SWT.COLOR_RED));       
     } //public void modifyText(ModifyEvent e) {
    });/* rd.textStartup.addModifyListener (*/
   // On leaving the field the text is rewritten in canonical form, e.g. hex "ff" becomes "FF", or
   // unparsable text is replaced by the last valid value; either setText fires the modify listener
   // again, which turns the text black.
   rd.textStartup.addFocusListener(new FocusListener(){
    public void focusGained(FocusEvent e) {}
    public void focusLost(FocusEvent e) {
     if (bEnabled){
      RegisterData rd = (RegisterData)e.widget.getData();
      if (ValueOK(rd.textStartup.getText())){
       rd.iStartUpValue = parseValue(rd.textStartup.getText());
       rd.textStartup.setText(hexOrDez(rd.iStartUpValue));  
       rd.textStartup.setForeground (disp .getSystemColor (SWT.COLOR_BLACK));
      }else rd.textStartup.setText(hexOrDez(rd.iLastValidStartupValue));
     }
    }
   });
   editor.grabHorizontal = true;
   editor.grabVertical = true;
   editor.setEditor(rd.textStartup, rd.tableLine, 1);
   /* Running value. This is not editable */
   editor = new TableEditor(tblRegisters);
   rd.textValue= new Text(tblRegisters, SWT.NONE);
   rd.textValue.setText(hexOrDez(0));
   rd.textValue.setData(rd);
   rd.textValue.setEditable(false);
   rd.textValue.setBackground(disp.getSystemColor (SWT.COLOR_WIDGET_LIGHT_SHADOW));
   editor.grabHorizontal = true;
   editor.grabVertical = true;
   editor.setEditor(rd.textValue, rd.tableLine, 2);
   /* finally set the data back */
   hmRegisters.put(rd.iRegister, rd);   
  }/*  if (rd.textValue == null){*/
 }/* public void addRegister(int iRegister){*/
 /**
  * Decimal text is parsed as is, while hex text is trimmed and lower-cased first; values outside
  * the int range, such as hex "80000000", count as invalid.
  */
 private boolean ValueOK(String sVal){
  try {
   if (bHex) Integer.parseInt(sVal.trim().toLowerCase(), 16);
   else      Integer.parseInt(sVal);
   return true;
  }catch (NumberFormatException nfe){
   return false;
  }
 }
 /**
  * Call only after ValueOK on the same text in the same mode, since a NumberFormatException is not
  * caught here.
  */
 private int parseValue(String sVal){
  if (bHex) return Integer.parseInt(sVal.trim(), 16);
  else      return Integer.parseInt(sVal);
 }
 @Override
 public void setRegister(final int iRegister, final int iData){
  if (Thread.currentThread() != tThisThread) {
   disp.asyncExec (new Runnable() {
    @Override
    public void run() {
     setRegister(iRegister, iData);
    }
   });
   return;
  }
  RegisterData rd = hmRegisters.get(iRegister);
  if (rd == null) return;   /* Something is wrong */
  // A register that was never added, or whose row was removed, is ignored, so updates arriving
  // after a refresh are dropped.
  if (rd.textValue == null || rd.textValue.isDisposed()) return; /* row removed or text already disposed */
  rd.textValue.setText(hexOrDez(iData));
 }
 @Override
 public void loadStartupValues() {
  if (Thread.currentThread() != tThisThread) {
   disp.asyncExec (new Runnable() {
    @Override
    public void run() {
     loadStartupValues();
    }
   });
   return;
  }
  // Shows each register's start value in its running-value column; entries without a live running
  // text are skipped.
  Collection<RegisterData> col = hmRegisters.values();
  Object [] o = col.toArray();
  for (int i = 0; i < o.length; i++){
   RegisterData rd = (RegisterData)o[i];
   if (rd.textValue != null && !rd.textValue.isDisposed()) rd.textValue.setText(hexOrDez(rd.iStartUpValue));
  }
 }
 @Override
 public void modifyRegister(final boolean enable){
  if (Thread.currentThread() != tThisThread) {
   disp.asyncExec (new Runnable() {
    @Override
    public void run() {
     modifyRegister(enable);
    }
   });
   return;
  }
  // Stored even when the table is gone, so later focusLost handling follows the new setting.
  bEnabled = enable;
  if (tblRegisters.isDisposed()) return; /* table already disposed */
  for (int i = 0; i  < tblRegisters.getItemCount(); i++){
   RegisterData o = (RegisterData) tblRegisters.getItem(i).getData();
   // Only the start field is toggled; the caption and running texts are read-only anyway.
   if (o != null) o.textStartup.setEnabled(enable);
  }
 }
 @Override
 public void removeAllRegisters() {
  if (Thread.currentThread() != tThisThread) {
   disp.asyncExec (new Runnable() {
    @Override
    public void run() {
     removeAllRegisters();
    }
   });
   return;
  }
  if (tblRegisters.getDisplay().isDisposed()) return; 
  // From here on focusLost does nothing, and that lasts until modifyRegister(true).
  bEnabled = false;
  // From the last row back, since removeRegister takes each row out of the table.
  for (int i = tblRegisters.getItemCount() - 1; i >= 0; i--){
   RegisterData o = (RegisterData) tblRegisters.getItem(i).getData();
   tblRegisters.getItem(i).setData(null);
   if (o != null) removeRegister(o.iRegister);
  }
  // removeRegister keeps the map entries, so the map is cleared here, and removeAll takes out any
  // rows that had no entry.
  hmRegisters.clear();
  tblRegisters.removeAll();
  tblRegisters.update();
 }
 /**
  * Takes the row out of the table and disposes its three texts, nulling each field so setRegister
  * and addRegister treat the row as gone; the entry itself stays in hmRegisters with its start
  * value.
  */
 private void removeRegister(int iRegister){
  RegisterData rd = hmRegisters.get(iRegister);
  if (rd == null) return;
  int index = tblRegisters.indexOf(rd.tableLine);
  tblRegisters.remove(index);
  if (rd.textValue  != null){rd.textValue.dispose(); rd.textValue = null;}
  if (rd.textStartup != null){rd.textStartup.dispose(); rd.textStartup = null;}
  if (rd.textCaption != null){rd.textCaption.dispose(); rd.textCaption = null;}
  if (rd.tableLine   != null){rd.tableLine.dispose(); rd.tableLine = null;}
 }                  
 /* startRegisterUpdate */
 /* DESCRIPTION:  Marks all registers currently shown for removal.            */
 /*               addRegister unmarks the registers still in use, and         */
 /*               stopRegisterUpdate removes the ones still marked.           */

 @Override
 public void startRegisterUpdate() {
  if (Thread.currentThread() != tThisThread) {
   disp.asyncExec (new Runnable() {
    @Override
    public void run() {
     startRegisterUpdate();
    }
   });
   return;
  }
  if (tblRegisters.getDisplay().isDisposed()) return; /* display already disposed */
  // Every row currently shown is marked, including rows added since the last refresh.
  markedForDelete.clear();
  for (int i = 0; i  < tblRegisters.getItemCount(); i++){
   RegisterData o = (RegisterData) tblRegisters.getItem(i).getData();
   markedForDelete.add(o);
  }
 }
 /* end of startRegisterUpdate */
 @Override
 public void stopRegisterUpdate() {
  if (Thread.currentThread() != tThisThread) {
   disp.asyncExec (new Runnable() {
    @Override
    public void run() {
     stopRegisterUpdate();
    }
   });
   return;
  }
  if (tblRegisters.getDisplay().isDisposed()) return; /* display already disposed */
  // Removed entries keep their map entry, so getStartupValue still returns their start value after
  // their row is gone.
  for (int i = 0; i < markedForDelete.size();i++){
   RegisterData o = markedForDelete.get(i);
   removeRegister(o.iRegister);
  }
  markedForDelete.clear();
  tblRegisters.update();
 }
 @Override
 public int getStartupValue(int iRegister){
  // Reads the map directly with no thread check; an unknown register gives 0.
  RegisterData rd = hmRegisters.get(iRegister);
  if (rd == null) return 0;
  return rd.iStartUpValue;
 }
 private String hexOrDez(int i){
  // Hex is the unsigned two's complement form without leading zeros: 255 gives "FF", -1 gives
  // "FFFFFFFF".
  if (bHex)return Integer.toHexString(i).toUpperCase();
  else     return ""+i;
 }
}
