/*
 * Abstract OutputStream base holding a target stream that subclasses reach through a protected
 * field and that setStream can replace.
 */
package common;

import java.io.OutputStream;

public abstract class ProcessingStream extends OutputStream {

    protected OutputStream stream;

    public void setStream(OutputStream stream) {
        this.stream = stream;
    }

    public ProcessingStream(OutputStream stream) {
        this.stream = stream;
    }

}
