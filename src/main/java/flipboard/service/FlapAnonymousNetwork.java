package flipboard.service;

/**
 * Retrofit interface for calls of the API that carry no user ids (FlapClient.getAnonymousNetwork).
 */
public interface FlapAnonymousNetwork {
}
