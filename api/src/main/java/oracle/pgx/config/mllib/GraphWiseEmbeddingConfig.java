package oracle.pgx.config.mllib;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Configuration of the layer that computes a GraphWise model's embeddings; its json names its
 * class, so the server keeps the kind of layer.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class GraphWiseEmbeddingConfig {
}
