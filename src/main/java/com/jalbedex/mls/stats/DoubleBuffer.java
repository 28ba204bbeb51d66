package com.jalbedex.mls.stats;

public class DoubleBuffer {
    /*
     * A FIFO buffer that keeps track of average value
     */
	private final double[] buffer;
    private int index;
    private boolean isFull;

    DoubleBuffer(int bufferSize){
        if (bufferSize < 1) {
            throw new IllegalArgumentException("The buffer size must be greater than 1.");
        }
        this.buffer = new double[bufferSize];
        reset();
    }

    /**
     * Resets the current object to the newly initialized state.
     */
    void reset(){
        // Old array contents are not cleared. They stay out of the average because count comes
        // from index until the buffer fills again.
        this.index = 0;
        this.isFull = false;
    }

    boolean isFull(){
        return this.isFull;
    }

    /**
     * @return the average of the numbers in the buffer, or 0 if the buffer is empty.
     */
    double getAverage() {
        // Before the first wrap only slots 0 to index-1 hold values. Once full, every slot counts,
        // so slot order does not affect the average.
        int count = this.isFull ? this.buffer.length : this.index;

        if (count == 0) {
            return 0d;
        }

        double average = 0d;
        for (int i = 0; i < count; i++) {
            average += this.buffer[i];
        }
        return average / count;
    }

    /**
     * Adds a value to the averaging buffer, overwriting the oldest one once full.
     * @param nextValue the value to add.
     */
    void setNext(double nextValue) {
        // Wrap only here, at the next write, so index equals length right after the last slot is
        // filled. isFull stays true; only reset clears it.
        if (index == this.buffer.length) {
            index = 0;
        }
        buffer[index] = nextValue;
        index++;
        if (index == this.buffer.length) {
            isFull = true;
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Full: ").append(this.isFull).append("\n");
        for (int i = 0; i < buffer.length ; i++) {
            stringBuilder.append(i == this.index ? "<<" : "[")
                    .append(buffer[i])
                    .append(i == this.index ? ">> " : "] ")
            ;

        }
        return stringBuilder.toString();
    }

}
