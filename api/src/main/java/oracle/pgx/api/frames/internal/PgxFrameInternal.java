package oracle.pgx.api.frames.internal;

import oracle.pgx.api.frames.PgxFrame;

/**
 * A frame as the API's own classes see it.
 */
public interface PgxFrameInternal extends PgxFrame {

    /**
     * @return the name by which Core knows the frame
     */
    String getMetaData();
}
