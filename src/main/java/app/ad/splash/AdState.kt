/*
 * Declares the four states, IDLE through WAITING, that an ad can take.
 */
package app.ad.splash

enum class AdState { IDLE, LOADING, READY, WAITING }
