/*
 * Holds one current State and forwards pause, resume, message handling and dialog requests to it,
 * doing nothing when no state is set. entry always exits the old state before entering the new
 * one.
 */
package proj.core;

import android.app.Dialog;
import android.os.Message;

import proj.debug.Logger;

/**
 * 状态管理器
 *
 */
public class StateManager {
	private static StateManager instance = null;
	private State currState = null;
	private static Logger logger;
	
	public static StateManager getInstance() {
		if (instance == null) {
			instance = new StateManager();
		}
		return instance;
	}
	
	/**
	 * Must be called before the first getInstance, because the constructor logs through this
	 * field.
	 */
	public static void setLogger(Logger logger){
		StateManager.logger = logger;
	}
	
	private StateManager() {
		logger.debug("construct StateManager");
	}
	
	/**
	 * Passing null exits the current state and leaves none active.
	 */
	public void entry(State state){
		logger.debug("state:"+currState+"->"+state);
		if (currState != null){
			currState.onExit();
		}
		currState = state;
		if (currState != null){
			currState.onEntry();
		}
	}
	
	public void exit(){
		logger.debug("exit:"+currState);
		if (currState != null){
			currState.onExit();
			currState = null;
		}
	}

	public boolean handle(Message msg){
		if (currState != null){
			return currState.handle(msg);
		}
		return false;
	}
	
	public void pause(){
		if (currState != null){
			currState.onPause();
		}
	}
	
	public void resume(){
		if (currState != null){
			currState.onResume();
		}
	}
	
	public Dialog showDialog(int dialogId){
		return currState != null ? currState.showDialog(dialogId) : null;
	}
}
