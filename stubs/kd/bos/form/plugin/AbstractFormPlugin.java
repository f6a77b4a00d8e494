// Stand-in for the platform's base form plug-in: a plug-in that handles no event.
package kd.bos.form.plugin;

public class AbstractFormPlugin implements IFormPlugin {
}
