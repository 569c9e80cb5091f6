/*
 * Supplies a LoggerConfiguration on each call to get.
 */
package norrolio.common.logger.configuration;

public interface ILogConfigurationProvider {
	LoggerConfiguration get();
}
