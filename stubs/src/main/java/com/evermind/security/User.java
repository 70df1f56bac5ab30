// Stand-in for the host application server: a user of its user manager, with a password.
package com.evermind.security;

public class User {
  private final String m_password;

  public User(String password) {
    m_password = password;
  }

  /**
   * True when password is this user's password; a user made without a password takes "".
   */
  public boolean authenticate(String password) {
    return (m_password == null ? "" : m_password).equals(password);
  }
}
