package standin;

/**
 * Stand-in for a VMS-333 that leaves one query unanswered (as a unit whose firmware lacks it, or
 * whose answer is lost): while `unanswered` holds a line, that line is kept but gets no reply.
 */
public class QuietVMS333Device extends VMS333Device {

    public volatile String unanswered;

    public QuietVMS333Device(String address, String name) {
        super(address, name);
    }

    @Override
    protected void onLine(String line) {
        if (!line.equals(unanswered)) {
            super.onLine(line);
        }
    }
}
