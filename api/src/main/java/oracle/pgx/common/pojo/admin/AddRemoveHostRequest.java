package oracle.pgx.common.pojo.admin;

import oracle.pgx.common.pojo.UnsafeHttpMethodRequest;

/**
 * Names the host to add to or remove from the execution hosts.
 */
public class AddRemoveHostRequest extends UnsafeHttpMethodRequest {

    public String hostname;
}
