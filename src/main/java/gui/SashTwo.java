/*
 * Splits a composite into two controls with a draggable Sash between them, placed by FormLayout
 * attachments. The sash starts at the given percentage of the composite's height (horizontal) or
 * width (vertical). The first control is attached to the area before the sash and the second to
 * the area after it. Both controls must be set before createContents runs, since it sets their
 * layout data. Dragging replaces the sash's attachment with a fixed pixel offset and lays the
 * parent out again.
 */
package gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;

public class SashTwo{
 private Control left               = null;
 private Control right              = null;
 /**
  * When true the sash runs across, so the "left" control is the top one and the "right" control
  * the bottom one.
  */
 private boolean horizontal         = false;
 /**
  * Percent of the composite's size, e.g. 30 on a vertical split puts the sash's left edge at 30%
  * of the width.
  */
 private int     percent;
 public SashTwo(boolean horizontal, int percent){
  this.horizontal = horizontal;
  this.percent=percent;
 }
 public void setLeftComponent(Control c){left = c;}
 public void setRightComponent(Control c){right = c;}
 public Control getLeftComponent(){return left;}
 public Control getRightComponent(){return right;}
 public Sash createContents(Composite composite){
  // Replaces any layout the composite already had.
  composite.setLayout(new FormLayout());
  FormData data = new FormData();
  final Sash sash;
  if (horizontal) {
   sash = new Sash(composite, SWT.HORIZONTAL);
   data.top = new FormAttachment(percent, 0);
   data.left = new FormAttachment(0, 0);
   data.right = new FormAttachment(100, 0);
  } else {
   sash = new Sash(composite, SWT.VERTICAL);
   data.top = new FormAttachment(0, 0);
   data.bottom = new FormAttachment(100, 0);
   data.left = new FormAttachment(percent, 0);
  }
  sash.setLayoutData(data);
  sash.addSelectionListener(
   new SelectionAdapter() {
    public void widgetSelected(SelectionEvent event) {
     // The new position is an offset in pixels from the 0% edge, so after a drag the split no
     // longer scales with the composite.
     if (horizontal)((FormData) sash.getLayoutData()).top = new FormAttachment(0, event.y);
     else ((FormData) sash.getLayoutData()).left = new FormAttachment(0, event.x);
     sash.getParent().layout();
    }
   });
  // Each control is bounded by the sash on one side and by the composite's edges on the other
  // three.
  data = new FormData();
  data.top = new FormAttachment(0, 0);
  data.left = new FormAttachment(0, 0);
  if (horizontal){
   data.bottom = new FormAttachment(sash, 0);
   data.right = new FormAttachment(100, 0);
  }else{
   data.bottom = new FormAttachment(100, 0);
   data.right = new FormAttachment(sash, 0);
  }
  left.setLayoutData(data);
  data = new FormData();
  data.bottom = new FormAttachment(100, 0);
  data.right = new FormAttachment(100, 0);
  if (horizontal) {
   data.left = new FormAttachment(0, 0);
   data.top = new FormAttachment(sash, 0);
  } else {
   data.left = new FormAttachment(sash, 0);
   data.top = new FormAttachment(0, 0);
  }
  right.setLayoutData(data);
  return sash;
 }
}
