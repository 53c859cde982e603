/*
 * Replaces an element's body with the joined contents of one or more resources. Their
 * comma-separated locations come from evaluating the prefixed include attribute as a Standard
 * Expression. Each location is resolved through the Spring application context passed in, and the
 * engine removes the attribute itself.
 */
package com.zalveria.thymeleaf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;
import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.engine.AttributeName;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.AbstractAttributeTagProcessor;
import org.thymeleaf.processor.element.IElementTagStructureHandler;
import org.thymeleaf.standard.expression.IStandardExpression;
import org.thymeleaf.standard.expression.IStandardExpressionParser;
import org.thymeleaf.standard.expression.StandardExpressions;
import org.thymeleaf.templatemode.TemplateMode;

public class IncludeAttributeTagProcessor extends AbstractAttributeTagProcessor {

  public static final String ATTR_NAME = "include";
  public static final int ATTR_PRECEDENCE = 100;
  final GenericApplicationContext applicationContext;

  public IncludeAttributeTagProcessor(final String dialectPrefix, GenericApplicationContext applicationContext) {
    super(TemplateMode.HTML, dialectPrefix, null, false, ATTR_NAME, true, ATTR_PRECEDENCE, true);
    this.applicationContext = applicationContext;
  }

  @Override
  protected void doProcess(ITemplateContext context, IProcessableElementTag tag, AttributeName attributeName, String attributeValue, IElementTagStructureHandler structureHandler) {
    IEngineConfiguration configuration = context.getConfiguration();
    // Obtain the Thymeleaf Standard Expression parser
    IStandardExpressionParser parser = StandardExpressions.getExpressionParser(configuration);
    // Parse the value, returning a reusable IStandardExpression object for it...
    IStandardExpression expression = parser.parseExpression(context, attributeValue);
    // Execute the expression
    String value = (String) expression.execute(context);

    ByteArrayOutputStream os = new ByteArrayOutputStream();

    // Resources are appended to one buffer in order. The first IOException stops the loop, and the
    // exception's text becomes the body, unprocessed, in place of any partial content.
    for (String location : value.split(",")) {
      Resource resource = applicationContext.getResource(location);
      try {
        FileCopyUtils.copy(resource.getInputStream(), os);
      } catch (IOException e) {
        structureHandler.setBody(e.toString(), false);
        return;
      }
    }
    // The true flag makes the engine process the joined content as template markup, so Thymeleaf
    // attributes inside the included files are evaluated too. os.toString() decodes with the
    // platform default charset.
    structureHandler.setBody(os.toString(), true);
  }
}
