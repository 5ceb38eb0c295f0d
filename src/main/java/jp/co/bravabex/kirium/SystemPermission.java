/*
 * Named permission built on BasicPermission, keeping its name matching rules.
 */
package jp.co.bravabex.kirium;

import java.security.BasicPermission;

public class SystemPermission extends BasicPermission {
  public SystemPermission(String name) {
    super(name);
  }
}
