/*
 * Implements both callback interfaces with empty bodies: isBreakPoint answers false and
 * getStartupValue answers 0. startGUI only constructs an Editor, whose constructor runs the whole
 * window. main creates one GUI and starts it.
 */
package gui;

import cpu.BreakpointUpdate;
import cpu.RegisterUpdate;

public class GUI implements BreakpointUpdate, RegisterUpdate
{
	Editor edit;
	GUI()
	{
		
	}
	
	public void startGUI()
	{
		// Returns only after the editor window has closed, since the Editor constructor runs the
		// event loop.
		edit=new Editor();
	}

	@Override
	public void disable()
	{
		
	}

	@Override
	public void enable()
	{
		
	}

	@Override
	public boolean isBreakPoint(int i)
	{
		return false;
	}

	@Override
	public void notifyBreakpoint(int i)
	{
		
	}

	@Override
	public void setActiveLine(int iLine)
	{
		
	}

	@Override
	public void addRegister(int iRegister)
	{
		
	}

	@Override
	public int getStartupValue(int iRegister)
	{
		return 0;
	}

	@Override
	public void loadStartupValues()
	{
		
	}

	@Override
	public void modifyRegister(boolean enable)
	{
		
	}

	@Override
	public void removeAllRegisters()
	{
		
	}

	@Override
	public void setRegister(int iRegister, int iValue)
	{
		
	}

	@Override
	public void startRegisterUpdate()
	{
		
	}

	@Override
	public void stopRegisterUpdate()
	{
		
	}
	
	public static void main(String[] args)
	{
		GUI gui=new GUI();
		gui.startGUI();
	}
	
	
}
