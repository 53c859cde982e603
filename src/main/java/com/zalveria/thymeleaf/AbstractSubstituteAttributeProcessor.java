/*
 * Handles a prefixed boolean attribute on any HTML element. When the attribute's expression yields
 * true, the element is rewritten under a substitute element name and loses its link-related
 * attributes; when it yields false, only the attribute is dropped. Subclasses supply just the
 * attribute name and the substitute name. doProcess receives the element's whole model with the
 * open tag at index 0, so it can replace both the open tag and its matching close tag.
 */
package com.zalveria.thymeleaf;

import java.util.HashMap;
import java.util.Map;

import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.engine.AttributeName;
import org.thymeleaf.engine.EngineEventUtils;
import org.thymeleaf.model.IAttribute;
import org.thymeleaf.model.ICloseElementTag;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.model.ITemplateEvent;
import org.thymeleaf.processor.element.AbstractAttributeModelProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.standard.expression.IStandardExpression;
import org.thymeleaf.templatemode.TemplateMode;

public abstract class AbstractSubstituteAttributeProcessor extends AbstractAttributeModelProcessor {

  public static final int ATTR_PRECEDENCE = 100;

  private final String attributeName;
  private final String substituteName;

  public AbstractSubstituteAttributeProcessor(final String dialectPrefix, final String attributeName, final String substituteName) {
    // The null element name matches the attribute on any element, and the dialect prefix is
    // applied to the attribute. The engine is told not to remove the attribute, so doProcess
    // removes it itself in both branches.
    super(TemplateMode.HTML, dialectPrefix, null, false, attributeName, true, ATTR_PRECEDENCE, false);
    this.attributeName = attributeName;
    this.substituteName = substituteName;
  }

  @Override
  protected void doProcess(final ITemplateContext context, final IModel model, final AttributeName attributeName, final String attributeValue, final IElementModelStructureHandler structureHandler) {
    final IProcessableElementTag tag = (IProcessableElementTag) model.get(0);
    final IStandardExpression expression = EngineEventUtils.computeAttributeExpression(context, tag, attributeName, attributeValue);
    final Object result = expression.execute(context);
    // A null or non-Boolean result leaves the model untouched, attribute included.
    if (result != null && result instanceof Boolean) {
      final IModelFactory modelFactory = context.getModelFactory();
      if ((Boolean) result) {
        Map<String, String> attr = new HashMap<>();
        // Example with substitute name strong: <a href="/x" class="nav"> with a true attribute
        // becomes <strong class="nav">. The switch drops the listed link-related attributes and
        // keeps the rest. The HashMap does not keep the source attribute order.
        for (IAttribute a : tag.getAllAttributes()) {
          switch (a.getAttributeDefinition().getAttributeName().getAttributeName().toLowerCase()) {
            case "href":
            case "target":
            case "media":
            case "hreflang":
            case "type":
            case "rel":
            case "ref":
            case "shape":
            case "coords":
            case "name":
            case "title":
            case "charset":
              break;
            default:
              // the processed attribute itself is not carried over
              if (!a.getAttributeDefinition().getAttributeName().getAttributeName().toLowerCase().equals(this.attributeName)) {
                attr.put(a.getAttributeCompleteName(), a.getValue());
              }
              break;
          }
        }
        model.replace(0, modelFactory.createOpenElementTag(this.substituteName, attr, null, false));
        // Scanning backward from the last event finds the outermost matched close tag with the
        // original element name, not a nested element of the same name. Only that one is renamed;
        // if none exists, only the open tag changes.
        for (int i = model.size() - 1; i > 0; --i) {
          final ITemplateEvent event = model.get(i);
          if (event instanceof ICloseElementTag) {
            final ICloseElementTag closeTag = (ICloseElementTag) event;
            if (!closeTag.isUnmatched() && closeTag.getElementCompleteName().equals(tag.getElementCompleteName())) {
              model.replace(i, modelFactory.createCloseElementTag(this.substituteName, closeTag.isSynthetic(), closeTag.isUnmatched()));
              return;
            }
          }
        }
      } else {
        model.replace(0, modelFactory.removeAttribute(tag, attributeName));
      }
    }
  }

}
