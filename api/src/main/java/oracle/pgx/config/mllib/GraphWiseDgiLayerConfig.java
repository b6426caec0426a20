package oracle.pgx.config.mllib;

/**
 * Configuration of a Deep Graph Infomax embedding layer.
 */
public class GraphWiseDgiLayerConfig extends GraphWiseEmbeddingConfig {
}
