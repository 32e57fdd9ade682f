/*
 * Empty class with no members; it does not implement Action.
 */
package cn.calvilix.sms.sgip.mo.server;

public class ReportAction
{
}
