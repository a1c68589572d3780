/*
 * Recorder format versions; the HTTP provider picks its download request style from them.
 */
package com.SollaNia.IQRecorder;

public enum IQrecorderVersion {
	Ver1_0,
	Ver2_0
}
