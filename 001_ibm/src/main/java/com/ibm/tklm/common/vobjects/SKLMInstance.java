package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * This server instance's identity (KMT_CFGT_INSTDETAILS): its instance id and the seed and time it
 * was generated from. One shared object per JVM.
 */
public class SKLMInstance implements Serializable {

	private static final long serialVersionUID = 4817093360829341171L;

	/**
	 * Created when the class loads. instanceId stays null, inputSeed -1 and generatedTime null
	 * until the setters run.
	 */
	private static final SKLMInstance INSTANCE = new SKLMInstance();

	private String instanceId = null;
	private long inputSeed = -1;
	private Timestamp generatedTime = null;

	public SKLMInstance() {
	}

	/**
	 * The shared instance; its values are filled in once the id is generated or loaded.
	 */
	public static SKLMInstance getSKLMInstance() {
		// Every caller gets this same object, so a value set by one caller is seen by all of them.
		return INSTANCE;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public long getInputSeed() {
		return inputSeed;
	}

	public void setInputSeed(long inputSeed) {
		this.inputSeed = inputSeed;
	}

	public Timestamp getGeneratedTime() {
		return generatedTime;
	}

	public void setGeneratedTime(Timestamp generatedTime) {
		this.generatedTime = generatedTime;
	}

	public String toString() {
		return "SKLMInstance [instanceId=" + instanceId + ", inputSeed=" + inputSeed + ", generatedTime=" + generatedTime + "]";
	}
}
