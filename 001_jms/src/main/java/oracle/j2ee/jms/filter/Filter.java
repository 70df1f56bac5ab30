package oracle.j2ee.jms.filter;

/**
 * What a rule tests a message with: a boolean expression tree.
 */
interface Filter
{
}
