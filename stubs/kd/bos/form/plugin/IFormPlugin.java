// Stand-in for the platform's form plug-in type: the code a form runs on its events.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
