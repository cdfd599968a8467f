/*
 * Drives a single haptic magnitude-sweep effect whose magnitude can change while it plays. The
 * Device is static and created once from the application context, so all players share it, while
 * each player from getInstance owns its own effect handle. setMagnitude starts the effect on its
 * first call and modifies it afterwards. stop ends the effect and blocks further changes until
 * setRunning is called.
 */
package com.misalor.vibes;

import android.content.Context;
import android.util.Log;

import com.immersion.uhl.Device;
import com.immersion.uhl.EffectHandle;
import com.immersion.uhl.MagSweepEffectDefinition;

public class CustomViBePlayer {
	
	private final static String TAG = CustomViBePlayer.class.getSimpleName();
	
	private MagSweepEffectDefinition defMagSweep = new MagSweepEffectDefinition(6000, 0, 0, 0, 0, 0, 0, 0);
	private EffectHandle effectMagSweep = null;
	private static Device device = null;
	
	private boolean running = true;
	
	
	private CustomViBePlayer(Context ctx) {
		if(device == null) {
			device = Device.newDevice(ctx.getApplicationContext());
		}
	}
	
	public static synchronized CustomViBePlayer getInstance(Context ctx) {
		return new CustomViBePlayer(ctx);
	}
	
	public void setRunning() {
		Log.i(TAG, "set to running");
		this.running = true;
	}
	
	/**
	 * Ignored after stop until setRunning is called. A busy-service exception is logged and
	 * dropped; any other RuntimeException propagates.
	 */
	public void setMagnitude(int magnitude) {
		if(!running) return;
		defMagSweep.setMagnitude(magnitude);
		try {
		if(effectMagSweep == null) {
			effectMagSweep = device.playMagSweepEffect(defMagSweep);
		}else {
			effectMagSweep.modifyPlayingMagSweepEffect(defMagSweep);
		}
		}catch(RuntimeException exp) {
			// exception is thrown if the service is busy
			// look at the error messages
			if(!"VIBE_E_SERVICE_BUSY".equals(exp.getMessage())) {
				throw exp;
			}else {
				// log the exception and ignore
				Log.e(TAG, exp.getMessage(), exp);
			}
		}
	}
	
	public void stop() {
		Log.i(TAG, "Stop playing");
		// user should consume all effect handles before leaving this class!!
		this.running = false;
		try {
			if(effectMagSweep != null) {
				effectMagSweep.stop();
			}
		}finally {
			effectMagSweep = null;
			device.stopAllPlayingEffects();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try {
		stop();
		}catch (Throwable e) {
			// ignore
		}
	}

}
