package builders.are.we.waf.activity;

/**
 * Marker interface: activities implementing it skip the user check in AbstractActivity.
 */
public interface LoginActivityInterface {

    // no methods to override at the moment

}
