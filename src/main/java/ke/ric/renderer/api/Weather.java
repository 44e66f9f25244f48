/*
 * Weather condition choices: clear, rain or snow.
 */
package ke.ric.renderer.api;

public enum Weather { CLEAR, RAIN, SNOW }
