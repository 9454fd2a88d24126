package cpu;

/**
 * Implemented by the UI so the cpu can report register changes and read startup values. Registers
 * are identified by int ids.
 */
public interface RegisterUpdate {
	
	/**
	 * called before the cpu begins execution
	 */
	public void startRegisterUpdate();
	
	/**
	 * called if the cpu stopped
	 */
	public void stopRegisterUpdate();
	
	/**
	 * remove all registers
	 */
	public void removeAllRegisters();
	
	/**
	 * if the register state has changed
	 * 
	 * @param iRegister id of the register
	 * @param iValue new value of the register
	 */
	public void setRegister(int iRegister,int iValue);
	
	/**
	 * add a register
	 * 
	 * @param iRegister
	 */
	public void addRegister(int iRegister);
	
	/**
	 * start modification of the register memory
	 * if (enable) the register is activated
	 * 
	 * @param enable
	 */
	public void modifyRegister(boolean enable);
	
	/**
	 * ask UI to load startup values
	 */
	public void loadStartupValues();
	
	/**
	 * get the startup value for a register
	 * 
	 * @param iRegister
	 * @return the startup value
	 */
	public int getStartupValue(int iRegister);
}
