// Stand-in for the Paper API: hands out the builder a registry value is made with.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {
    B empty();
}
