/*
 * Builds the File and Start menus for an Editor and forwards each selection to one of its methods.
 * It also remembers the current file path so that Save writes there without asking. Three mode
 * methods switch which items are enabled: running leaves only Stop, pause enables the Start items
 * but keeps the File items off, and stop mode re-enables everything except Stop. generateMenu
 * creates the items, so it must run before any mode method.
 */
package gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class MyMenuBar {
	Editor edit;
	Menu m;
	
	MenuItem file;
	MenuItem newItem;
	MenuItem openItem;
	MenuItem saveItem;
	MenuItem saveASItem;
	MenuItem exitItem;
	
	Menu filemenu;
	
	MenuItem start;
	Menu startmenu;
	MenuItem runItem;
	MenuItem breakItem;
	MenuItem stopItem;
	MenuItem onestepItem;
	
	/**
	 * Path that Save writes to; it is null until Open succeeds or a save dialog returns a path,
	 * and New resets it.
	 */
	String sFile=null;
	MyMenuBar(Editor e)
	{
		edit=e;
		
	}
	/**
	 * The Mode which is active while the programm is running
	 * No editing available
	 */
	public void enableRunningMode()
	{
		// File items are off during a run, so the program text cannot be replaced or saved
		// mid-execution.
		newItem.setEnabled(false);
		openItem.setEnabled(false);
		saveItem.setEnabled(false);
		saveASItem.setEnabled(false);
		runItem.setEnabled(false);
		breakItem.setEnabled(false);
		onestepItem.setEnabled(false);
		stopItem.setEnabled(true);
	}
	/**
	 * Like Running mode but also starting a new run is possible
	 */
	public void enablePauseMode()
	{
		newItem.setEnabled(false);
		openItem.setEnabled(false);
		saveItem.setEnabled(false);
		saveASItem.setEnabled(false);
		runItem.setEnabled(true);
		breakItem.setEnabled(true);
		onestepItem.setEnabled(true);
		stopItem.setEnabled(true);
	}
	/**
	 * Editor.enable calls this when a run ends; Stop is disabled because nothing is left to stop.
	 */
	public void enableStopMode()
	{
		newItem.setEnabled(true);
		openItem.setEnabled(true);
		saveItem.setEnabled(true);
		saveASItem.setEnabled(true);
		runItem.setEnabled(true);
		breakItem.setEnabled(true);
		onestepItem.setEnabled(true);
		stopItem.setEnabled(false);
	}
	
	/**
	 * Creates the Menu-Bar
	 * @param shell Important for FileDialogBox
	 * @return the created menu
	 */
	public Menu generateMenu(final Shell shell)
	{
		m= new Menu(shell,SWT.BAR);
		
		
		
		file= new MenuItem(m,SWT.CASCADE);
		file.setText("&File");
		
		filemenu= new Menu(shell,SWT.DROP_DOWN);
		file.setMenu(filemenu);
		
		newItem= new MenuItem(filemenu,SWT.PUSH);
		newItem.setText("&New \tCTRL+N");
		// Adding a character to SWT.CTRL forms the key combination for the shortcut.
		newItem.setAccelerator(SWT.CTRL+'N');
		newItem.addSelectionListener(
				new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent event)
					{
						edit.newFile();
						// Cleared so the next Save asks for a new path.
						sFile=null;
					}
					
				});
		openItem= new MenuItem(filemenu,SWT.PUSH);
		openItem.setText("&Open \tCTRL+O");
		openItem.setAccelerator(SWT.CTRL+'O');
		openItem.addSelectionListener(
				new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent event)
					{
						FileDialog fd = new FileDialog(shell, SWT.OPEN);
						fd.setText("Open");
						String[] filterExt = { "*.urm", "*.*" };
						fd.setFilterExtensions(filterExt);
						

						String selected = fd.open();
						// The dialog returns null when cancelled; sFile changes only if openFile
						// reports success.
						if(selected==null)
							return;
						//Save schreibt nun in die geöffnete Datei
						if(edit.openFile(selected))
							sFile=selected;
					}
				});
		new MenuItem(filemenu, SWT.SEPARATOR);
		saveItem= new MenuItem(filemenu,SWT.PUSH);
		saveItem.setText("&Save \tCTRL+S");
		saveItem.setAccelerator(SWT.CTRL+'S');
		saveItem.addSelectionListener(
				new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent event)
					{
						// With no path yet, the dialog result goes straight into sFile, so later
						// Saves reuse it; a cancel leaves sFile null.
						if(sFile==null)
						{
							FileDialog fd = new FileDialog(shell, SWT.SAVE);
							fd.setText("Save");
							String[] filterExt = { "*.urm", "*.*" };
							fd.setFilterExtensions(filterExt);
							

							sFile = fd.open();
							if(sFile==null)
								return;
						}
						edit.saveFile(sFile);
					}
				});
		saveASItem= new MenuItem(filemenu,SWT.PUSH);
		saveASItem.setText("Save &As ...");
		saveASItem.addSelectionListener(
				new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent event)
					{
						FileDialog fd = new FileDialog(shell, SWT.SAVE);
						fd.setText("Save As");
						String[] filterExt = { "*.urm", "*.*" };
						fd.setFilterExtensions(filterExt);
						

						// Assigned before saving, so a cancelled Save As also clears sFile and the
						// next Save asks again.
						sFile = fd.open();
						if(sFile==null)
							return;
						edit.saveFile(sFile);
					}
				});
		new MenuItem(filemenu, SWT.SEPARATOR);
		exitItem=new MenuItem(filemenu,SWT.PUSH);
		exitItem.setText("E&xit");
		exitItem.addSelectionListener(
			new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// Disposing the shell ends the editor's event loop.
					edit.exit();
				}
			});
		
		
		start = new MenuItem(m,SWT.CASCADE);
		start.setText("&Start");
		
		startmenu= new Menu(shell,SWT.DROP_DOWN);
		start.setMenu(startmenu);
		
		onestepItem= new MenuItem(startmenu,SWT.PUSH);
		onestepItem.setText("&Do One Step\tCTRL+Y");
		onestepItem.setAccelerator(SWT.CTRL+'Y');
		onestepItem.addSelectionListener(
				new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						edit.doOneStep();
					}
				});
		breakItem= new MenuItem(startmenu,SWT.PUSH);
		breakItem.setText("Run until &Breakpoint\tCTRL+B");
		breakItem.setAccelerator(SWT.CTRL+'B');
		breakItem.addSelectionListener(
				new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						edit.runProgramUntilBreakpoint();
					}
				});
		runItem= new MenuItem(startmenu,SWT.PUSH);
		runItem.setText("&Run \tCTRL+R");
		runItem.setAccelerator(SWT.CTRL+'R');
		runItem.addSelectionListener(
				new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						edit.runProgram();
					}
				});
		stopItem= new MenuItem(startmenu,SWT.PUSH);
		stopItem.setText("&Stop \tCTRL+X");
		stopItem.setAccelerator(SWT.CTRL+'X');
		// Starts disabled, matching stop mode before any run.
		stopItem.setEnabled(false);
		stopItem.addSelectionListener(
				new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						edit.stopProgram();
					}
				});
		
		return m;
	}
}
