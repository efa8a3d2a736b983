// Stand-in for the host platform: the try phase of a distributed transaction failed.
package kd.bos.kdtx.common.exception;

public class TCCTryException extends Exception {
}
